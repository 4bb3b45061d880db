package com.valdador.pwfl.workflow.support.exception;

/**
 * A handler of a file read refused to serve the file; the message is shown to the user.
 */
public class ReadFileEventException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReadFileEventException(String message) {
		super(message);
	}

	public ReadFileEventException(String message, Throwable cause) {
		super(message, cause);
	}
}
