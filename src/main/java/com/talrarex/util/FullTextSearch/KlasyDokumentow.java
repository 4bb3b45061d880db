package com.talrarex.util.FullTextSearch;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document class offered to the full-text search (a class with indexing on).
 */
@Getter
@Setter
@NoArgsConstructor
public class KlasyDokumentow {

	private String id;
	private String name;
}
