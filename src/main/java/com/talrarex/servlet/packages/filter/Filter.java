package com.talrarex.servlet.packages.filter;

/**
 * A filter of the package process list: the field (column) it applies to.
 */
public abstract class Filter {

	private final String field;

	protected Filter(String field) {
		this.field = field;
	}

	public String getField() {
		return field;
	}
}
