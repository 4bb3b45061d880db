/*
 * Adds no state to SearchQuery; the subtype alone tells activity searches apart from process
 * searches.
 */
package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.SortDirection;

/**
 * A search whose hits are activities.
 */
public class ActivitySearchQuery extends SearchQuery {

	public ActivitySearchQuery(String user, AdvanceVariableForm[] form) {
		// Without an external sort, both sort values stay null.
		this(user, form, null, null);
	}

	public ActivitySearchQuery(String user, AdvanceVariableForm[] form, String externalSortProperty,
			SortDirection externalSortDirection) {
		super(user, form, externalSortProperty, externalSortDirection);
	}
}
