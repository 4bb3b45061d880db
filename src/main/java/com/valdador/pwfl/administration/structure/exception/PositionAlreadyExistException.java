/*
 * Checked exception raised by position validation when another position already has the symbol.
 */
package com.valdador.pwfl.administration.structure.exception;

public class PositionAlreadyExistException extends Exception {

	private static final long serialVersionUID = 1L;

	public PositionAlreadyExistException(String message) {
		super(message);
	}
}
