/*
 * Unchecked exception with just a message text; no declaration needed by callers.
 */
package com.valdador.pwfl.administration.user.security.exception;

public class MissingEmailAddressException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MissingEmailAddressException(String message) {
		super(message);
	}
}
