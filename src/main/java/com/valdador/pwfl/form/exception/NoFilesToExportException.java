package com.valdador.pwfl.form.exception;

/**
 * The task has no documents to export.
 */
public class NoFilesToExportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoFilesToExportException(String message) {
		super(message);
	}
}
