package com.valdador.pwfl.workflow.search;

import com.valdador.plugin.framework.web.support.Section;

/**
 * The section of the menu over advanced search results: the view (or null), whether the hits are processes or
 * activities, the search itself and the number of hits.
 */
public class SearchResultActionSection extends Section {

	public static final String KEY = "system.search.result.menu";

	public enum SearchType {
		PROCESS,
		ACTIVITY
	}

	private final String viewId;
	private final SearchType searchType;
	private final SearchQuery query;
	private final int count;

	public SearchResultActionSection(String viewId, SearchType searchType, SearchQuery query, int count) {
		super(KEY);
		this.viewId = viewId;
		this.searchType = searchType;
		this.query = query;
		this.count = count;
	}

	public String getViewId() {
		return viewId;
	}

	public SearchType getSearchType() {
		return searchType;
	}

	public SearchQuery getQuery() {
		return query;
	}

	public int getCount() {
		return count;
	}
}
