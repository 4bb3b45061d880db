package com.valdador.pwfl.workflow.component;

import com.valdador.pwfl.search.Pagination;

import java.util.Collections;
import java.util.Map;

/**
 * What a querying component (data chooser) is asked for: a page, the typed text, column filters
 * and the table row the chooser sits in.
 */
public class ComponentQueryData {

	private final Pagination pagination;
	private final String query;
	private final Map<String, String> filters;
	private final Integer rowIndex;

	public ComponentQueryData(Pagination pagination, String query, Map<String, String> filters) {
		this.pagination = pagination;
		this.query = query;
		this.filters = filters != null ? filters : Collections.<String, String>emptyMap();
		this.rowIndex = null;
	}

	public ComponentQueryData(Pagination pagination, String query, Integer rowIndex) {
		this.pagination = pagination;
		this.query = query;
		this.filters = Collections.<String, String>emptyMap();
		this.rowIndex = rowIndex;
	}

	public Pagination getPagination() {
		return pagination;
	}

	public String getQuery() {
		return query;
	}

	public Map<String, String> getFilters() {
		return filters;
	}

	public Integer getRowIndex() {
		return rowIndex;
	}
}
