/*
 * Unchecked exception carrying only a message, for a process definition that could not be found.
 */
package com.valdador.pwfl.workflow.process.exception;

public class ProcessDefinitionNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProcessDefinitionNotFoundException(String message) {
		super(message);
	}
}
