package com.valdador.pwfl.web.controller.api.scheduledtasks.exception;

/**
 * No runnable method matches the task.
 */
public class ScheduledTaskNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ScheduledTaskNotAvailableException(String message) {
		super(message);
	}
}
