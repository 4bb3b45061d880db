package com.talrarex.servlet.packages.filter;

/**
 * Matches a field against one (text) value.
 */
public class SimpleFilter extends Filter {

	private final String value;

	public SimpleFilter(String field, String value) {
		super(field);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
