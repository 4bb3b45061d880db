/*
 * Unchecked exception for a component declaration that cannot be read; the second constructor
 * keeps the underlying cause.
 */
package com.valdador.pwfl.component.exception;

/** A component declaration could not be read. */
public class InvalidComponentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidComponentException(String message) {
		super(message);
	}

	public InvalidComponentException(String message, Throwable cause) {
		super(message, cause);
	}
}
