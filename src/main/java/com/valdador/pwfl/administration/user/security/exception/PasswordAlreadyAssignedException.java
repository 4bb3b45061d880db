/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.administration.user.security.exception;

public class PasswordAlreadyAssignedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PasswordAlreadyAssignedException(String message) {
		super(message);
	}
}
