package com.valdador.pwfl.view.exception;

/**
 * The user may not use the process of the requested view or search.
 */
public class NoPermissionToProcessException extends Exception {

	public NoPermissionToProcessException(String message) {
		super(message);
	}
}
