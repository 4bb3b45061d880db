/*
 * Checked exception declared by ActivityService.resumeActivity; carries only a message.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class ActivityIsNotSuspendedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActivityIsNotSuspendedException(String message) {
		super(message);
	}
}
