package com.talrarex.servlet.packages.filter;

import java.util.List;

/**
 * Matches a field against any of the given values.
 */
public class ListFilter extends Filter {

	private final List<String> values;

	public ListFilter(String field, List<String> values) {
		super(field);
		this.values = values;
	}

	public List<String> getValues() {
		return values;
	}
}
