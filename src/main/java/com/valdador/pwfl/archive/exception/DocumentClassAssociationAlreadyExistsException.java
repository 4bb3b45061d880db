/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valdador.pwfl.archive.exception;

public class DocumentClassAssociationAlreadyExistsException extends RuntimeException {

	public DocumentClassAssociationAlreadyExistsException(String message) {
		super(message);
	}
}
