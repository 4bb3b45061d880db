/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class FileSizeLimitExceededException extends RuntimeException {

	public FileSizeLimitExceededException(String message) {
		super(message);
	}
}
