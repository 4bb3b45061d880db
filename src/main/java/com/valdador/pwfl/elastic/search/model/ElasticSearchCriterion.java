package com.valdador.pwfl.elastic.search.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One criterion of an Elasticsearch search: the search form field id, its type (STRING, DATE, INTEGER...), and
 * either the values to match (any of them) or the range from/to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ElasticSearchCriterion {

	private String fieldId;
	private String type;
	private String[] values;
	private String from;
	private String to;
	private boolean range;
	private boolean ignoreCase;
}
