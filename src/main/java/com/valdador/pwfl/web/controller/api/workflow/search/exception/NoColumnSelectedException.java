package com.valdador.pwfl.web.controller.api.workflow.search.exception;

/**
 * A {@link RuntimeException} that is thrown when the user has not selected any
 * fields from the search results
 *
 */
public class NoColumnSelectedException extends RuntimeException {

	/**
	 * Unchecked, so it propagates without throws clauses; message passes straight to
	 * RuntimeException.
	 */
	public NoColumnSelectedException(final String message) {
		super(message);
	}

}
