/*
 * Checked exception raised when a position, or the higher position it names, does not exist.
 */
package com.valdador.pwfl.administration.structure.exception;

public class PositionNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public PositionNotFoundException(String message) {
		super(message);
	}
}
