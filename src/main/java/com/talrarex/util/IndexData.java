package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * Value of one index of a document: the index id, its name, its type (IndexType name) and the value as text.
 */
@Getter
@Setter
public class IndexData {

	private long id;
	private String name;
	private String value;
	private String type;
}
