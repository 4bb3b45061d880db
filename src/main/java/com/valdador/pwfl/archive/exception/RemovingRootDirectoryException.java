/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class RemovingRootDirectoryException extends RuntimeException {

	public RemovingRootDirectoryException(String message) {
		super(message);
	}
}
