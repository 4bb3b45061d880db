package com.valdador.pwfl.administration.configuration.exception;

/**
 * No parameter is stored under the given key.
 */
public class SystemParameterNotExists extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemParameterNotExists(String key) {
		super("System parameter does not exist: " + key);
	}
}
