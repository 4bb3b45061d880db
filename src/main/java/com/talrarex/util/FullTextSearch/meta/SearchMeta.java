package com.talrarex.util.FullTextSearch.meta;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a full-text search looks for: the phrase, and whether the whole content of found files is
 * returned (else only the fragments that match).
 */
@Getter
@Setter
@NoArgsConstructor
public class SearchMeta {

	private String phrase;
	private boolean showContent;
}
