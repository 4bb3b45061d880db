/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class NotEnoughSpaceOnDeviceException extends RuntimeException {

	public NotEnoughSpaceOnDeviceException(String message) {
		super(message);
	}
}
