/*
 * Checked exception declared by ActivityService.openActivity; carries only a message.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class ActivityIsSuspendedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActivityIsSuspendedException(String message) {
		super(message);
	}
}
