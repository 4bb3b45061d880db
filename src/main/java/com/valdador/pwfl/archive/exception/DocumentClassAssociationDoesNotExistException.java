/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class DocumentClassAssociationDoesNotExistException extends RuntimeException {

	public DocumentClassAssociationDoesNotExistException(String message) {
		super(message);
	}
}
