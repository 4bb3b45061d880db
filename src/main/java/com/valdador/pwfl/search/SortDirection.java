package com.valdador.pwfl.search;

/**
 * Sort order of a list. Request parameters and stored settings carry the constant names "ASC" and "DESC".
 */
public enum SortDirection {
	ASC,
	DESC
}
