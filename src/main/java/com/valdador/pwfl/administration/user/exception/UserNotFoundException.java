/*
 * Unchecked exception for a missing user, so callers need not declare it.
 */
package com.valdador.pwfl.administration.user.exception;

public class UserNotFoundException extends RuntimeException {

	public UserNotFoundException() {
		super();
	}

	public UserNotFoundException(String message) {
		super(message);
	}
}
