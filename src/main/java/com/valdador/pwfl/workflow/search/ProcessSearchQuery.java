/*
 * Adds no state to SearchQuery; the subtype alone tells process searches apart from activity
 * searches.
 */
package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.SortDirection;

/**
 * A search whose hits are processes.
 */
public class ProcessSearchQuery extends SearchQuery {

	public ProcessSearchQuery(String user, AdvanceVariableForm[] form) {
		// Without an external sort, both sort values stay null.
		this(user, form, null, null);
	}

	public ProcessSearchQuery(String user, AdvanceVariableForm[] form, String externalSortProperty,
			SortDirection externalSortDirection) {
		super(user, form, externalSortProperty, externalSortDirection);
	}
}
