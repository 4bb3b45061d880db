/*
 * Unchecked exception carrying only a message, for a missing process.
 */
package com.valdador.pwfl.workflow.process.exception;

public class ProcessNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessNotFoundException(String message) {
		super(message);
	}
}
