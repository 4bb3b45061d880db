package com.valdador.pwfl.elastic.search.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A sort of an Elasticsearch search: the search form field id (null for the default order by process id) and
 * "ASC" or "DESC".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ElasticSearchSort {

	private String fieldId;
	private String sortDirection;
}
