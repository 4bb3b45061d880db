package com.talrarex.util;

import java.util.ArrayList;

/**
 * The page of tasks that a task search found (HistoryVariable rows).
 */
public class HistorySearchResult {

	private final ArrayList<HistoryVariable> results;

	public HistorySearchResult(ArrayList<HistoryVariable> results) {
		this.results = results;
	}

	public ArrayList<HistoryVariable> getResults() {
		return results;
	}
}
