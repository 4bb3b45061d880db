package com.valdador.pwfl.view.exception;

/**
 * No saved view row has the requested id.
 */
public class UserSearchViewTableNotFoundException extends Exception {

	public UserSearchViewTableNotFoundException(String message) {
		super(message);
	}
}
