package com.valdador.pwfl.web.exception;

/**
 * An error whose text for the user is translated; the exception's own message stays for the log.
 */
public abstract class TranslatedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected TranslatedException(String message) {
		super(message);
	}

	public abstract String getMessageTranslated();
}
