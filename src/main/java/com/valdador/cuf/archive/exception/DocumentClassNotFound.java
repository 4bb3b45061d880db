package com.valdador.cuf.archive.exception;

/**
 * No document class has the given id or name.
 */
public class DocumentClassNotFound extends Exception {

	private static final long serialVersionUID = 1L;

	public DocumentClassNotFound(String message) {
		super(message);
	}
}
