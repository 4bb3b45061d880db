package com.valdador.pwfl.search;

/**
 * The comparison a single filter applies to its property.
 */
public enum FilterOperator {
	EQ,
	LT,
	GE,
	LIKE,
	ILIKE,
	IN,
	ISNULL
}
