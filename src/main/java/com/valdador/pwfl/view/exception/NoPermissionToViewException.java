package com.valdador.pwfl.view.exception;

/**
 * The user may not open the requested view.
 */
public class NoPermissionToViewException extends Exception {

	public NoPermissionToViewException(String message) {
		super(message);
	}
}
