package com.talrarex.util.scheduledTasks.exception;

/**
 * The task asked for is not running at the moment.
 */
public class TaskNotExecutingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TaskNotExecutingException(String message) {
		super(message);
	}
}
