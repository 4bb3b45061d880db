package com.valdador.pwfl.view.exception;

/**
 * No variable highlighting has the requested id.
 */
public class VariableDistinguishNotFoundException extends RuntimeException {

	public VariableDistinguishNotFoundException(String message) {
		super(message);
	}
}
