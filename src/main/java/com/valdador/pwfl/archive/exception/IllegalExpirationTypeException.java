/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class IllegalExpirationTypeException extends RuntimeException {

	public IllegalExpirationTypeException(String message) {
		super(message);
	}
}
