package com.valdador.pwfl.view.exception;

/**
 * No saved view has the requested id.
 */
public class ViewDoesNotExistException extends Exception {

	public ViewDoesNotExistException(String message) {
		super(message);
	}
}
