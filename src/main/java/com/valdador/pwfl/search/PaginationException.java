package com.valdador.pwfl.search;

/**
 * A paged request lacks its start or limit.
 */
public class PaginationException extends RuntimeException {

	public PaginationException(String message) {
		super(message);
	}
}
