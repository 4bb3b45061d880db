/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class RemovingDeviceWithDirException extends RuntimeException {

	public RemovingDeviceWithDirException(String message) {
		super(message);
	}
}
