package com.talrarex.util.FullTextSearch;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A row of the full-text search result page.
 */
@Getter
@Setter
@NoArgsConstructor
public class Results {

	private String class_name;
	private float score;
	private String tool_tip_link;
	private String action_link;
	private String hidden_document_link;
	private String extract;
}
