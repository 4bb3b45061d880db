package com.valdador.pwfl.administration.configuration.exception;

/**
 * A stored PASSWORD parameter value could not be decrypted.
 */
public class DecryptingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DecryptingException(String message, Throwable cause) {
		super(message, cause);
	}
}
