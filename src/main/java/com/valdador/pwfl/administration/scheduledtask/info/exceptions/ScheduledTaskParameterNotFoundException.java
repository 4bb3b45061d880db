package com.valdador.pwfl.administration.scheduledtask.info.exceptions;

/**
 * A stored parameter of a task has no counterpart in its method, or the reverse.
 */
public class ScheduledTaskParameterNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ScheduledTaskParameterNotFoundException(String message) {
		super(message);
	}
}
