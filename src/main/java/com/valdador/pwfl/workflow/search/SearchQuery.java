package com.valdador.pwfl.workflow.search;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.SortDirection;

/**
 * The criteria of an advanced search run by a user, kept with the result menu so that its actions can repeat it.
 */
public abstract class SearchQuery {

	private final String user;
	private final AdvanceVariableForm[] form;
	private final String externalSortProperty;
	private final SortDirection externalSortDirection;

	protected SearchQuery(String user, AdvanceVariableForm[] form, String externalSortProperty,
			SortDirection externalSortDirection) {
		this.user = user;
		this.form = form;
		this.externalSortProperty = externalSortProperty;
		this.externalSortDirection = externalSortDirection;
	}

	public String getUser() {
		return user;
	}

	public AdvanceVariableForm[] getForm() {
		return form;
	}

	public String getExternalSortProperty() {
		return externalSortProperty;
	}

	public SortDirection getExternalSortDirection() {
		return externalSortDirection;
	}
}
