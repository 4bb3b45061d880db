package com.valdador.pwfl.view.exception;

/**
 * The view is already shared with that user or group.
 */
public class UserSearchViewTableProtectionAlreadyExistsException extends RuntimeException {

	public UserSearchViewTableProtectionAlreadyExistsException(String message) {
		super(message);
	}
}
