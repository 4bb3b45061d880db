/*
 * Invalid-user error whose translated text is its plain message, as inherited.
 */
package com.valdador.pwfl.administration.user.exception;

public class InvalidEmailException extends InvalidUserException {

	public InvalidEmailException(String message) {
		super(message);
	}
}
