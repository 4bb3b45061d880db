package com.valdador.pwfl.administration.systemMessage;

/**
 * No system message has the given id.
 */
public class SystemMessageNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemMessageNotFoundException(String message) {
		super(message);
	}
}
