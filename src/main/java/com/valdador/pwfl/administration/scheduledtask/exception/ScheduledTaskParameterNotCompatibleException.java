package com.valdador.pwfl.administration.scheduledtask.exception;

/**
 * A stored parameter of a task has another type than the parameter of its method.
 */
public class ScheduledTaskParameterNotCompatibleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ScheduledTaskParameterNotCompatibleException(String message) {
		super(message);
	}
}
