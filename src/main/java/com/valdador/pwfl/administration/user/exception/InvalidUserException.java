package com.valdador.pwfl.administration.user.exception;

/**
 * The data of a user is not valid. getMessageTranslated gives the text shown to the person.
 */
public class InvalidUserException extends IllegalArgumentException {

	public InvalidUserException(String message) {
		super(message);
	}

	public String getMessageTranslated() {
		return getMessage();
	}
}
