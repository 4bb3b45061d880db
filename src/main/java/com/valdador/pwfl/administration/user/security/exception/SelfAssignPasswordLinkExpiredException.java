/*
 * Unchecked exception with just a message text, so callers need not declare it.
 */
package com.valdador.pwfl.administration.user.security.exception;

public class SelfAssignPasswordLinkExpiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SelfAssignPasswordLinkExpiredException(String message) {
		super(message);
	}
}
