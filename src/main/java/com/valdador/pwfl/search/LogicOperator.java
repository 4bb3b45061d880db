package com.valdador.pwfl.search;

/**
 * How the conditions of a filter group are joined.
 */
public enum LogicOperator {
	AND,
	OR
}
