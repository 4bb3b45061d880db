package com.talrarex.database.documentViews.exception;

/**
 * No document view has the requested id.
 */
public class DocumentViewNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DocumentViewNotFoundException(String message) {
		super(message);
	}
}
