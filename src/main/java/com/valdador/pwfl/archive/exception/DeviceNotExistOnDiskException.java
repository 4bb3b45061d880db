/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class DeviceNotExistOnDiskException extends RuntimeException {

	public DeviceNotExistOnDiskException(String message) {
		super(message);
	}
}
