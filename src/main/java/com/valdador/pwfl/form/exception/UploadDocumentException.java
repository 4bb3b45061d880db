package com.valdador.pwfl.form.exception;

/**
 * Documents sent from the task form could not be read or stored.
 */
public class UploadDocumentException extends Exception {

	private static final long serialVersionUID = 1L;

	public UploadDocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
