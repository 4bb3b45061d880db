/*
 * Unchecked; LinkServiceImpl throws it when no set matches the id.
 */
package com.valdador.pwfl.archive.exception;

public class LinkNotFoundException extends RuntimeException {

	public LinkNotFoundException(String message) {
		super(message);
	}
}
