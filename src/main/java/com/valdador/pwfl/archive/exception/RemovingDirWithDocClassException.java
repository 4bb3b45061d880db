/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class RemovingDirWithDocClassException extends RuntimeException {

	public RemovingDirWithDocClassException(String message) {
		super(message);
	}
}
