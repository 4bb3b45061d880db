package com.valdador.pwfl.search.results;

/**
 * How a result column is shown: a plain value, a user (login shown as a name) or a deadline (days over the term).
 */
public enum AdvanceSearchVariableType {
	NORMAL,
	USER,
	DEADLINE
}
