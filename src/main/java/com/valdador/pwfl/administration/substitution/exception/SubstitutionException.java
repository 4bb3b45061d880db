package com.valdador.pwfl.administration.substitution.exception;

/**
 * A substitution cannot be added; the message is shown to the user.
 */
public class SubstitutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SubstitutionException(String message) {
		super(message);
	}
}
