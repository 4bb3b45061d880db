/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class DeviceNotFoundException extends RuntimeException {

	public DeviceNotFoundException(String message) {
		super(message);
	}
}
