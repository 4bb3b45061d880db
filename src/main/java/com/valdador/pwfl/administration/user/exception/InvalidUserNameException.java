/*
 * Invalid-user error for a user name; its shown text is the given message.
 */
package com.valdador.pwfl.administration.user.exception;

public class InvalidUserNameException extends InvalidUserException {

	public InvalidUserNameException(String message) {
		super(message);
	}
}
