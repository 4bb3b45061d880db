package com.valdador.pwfl.util.exception;

/**
 * Deactivating a user failed because the user's remaining activities could not be passed to the chosen user.
 */
public class CouldNotTransferOtherActivitiesException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public CouldNotTransferOtherActivitiesException(String message, Throwable cause) {
		super(message, cause);
	}
}
