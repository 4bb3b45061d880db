package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One index value of a document, with its definition's name and type.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class IndexInfo {
	private Long id;
	private String name;
	private Object value;
	private IndexType type;
}
