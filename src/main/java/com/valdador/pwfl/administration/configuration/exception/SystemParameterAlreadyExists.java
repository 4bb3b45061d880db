package com.valdador.pwfl.administration.configuration.exception;

/**
 * A parameter with the same key is already stored.
 */
public class SystemParameterAlreadyExists extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemParameterAlreadyExists(String key) {
		super("System parameter already exists: " + key);
	}
}
