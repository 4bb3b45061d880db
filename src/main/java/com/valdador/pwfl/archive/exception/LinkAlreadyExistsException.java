/*
 * Unchecked; LinkServiceImpl throws it for duplicate set names and connections.
 */
package com.valdador.pwfl.archive.exception;

public class LinkAlreadyExistsException extends RuntimeException {

	public LinkAlreadyExistsException(String message) {
		super(message);
	}
}
