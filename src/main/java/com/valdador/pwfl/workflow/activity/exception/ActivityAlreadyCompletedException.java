/*
 * Checked exception declared by ActivityService.openActivity and suspendActivity; carries only a
 * message.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class ActivityAlreadyCompletedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActivityAlreadyCompletedException(String message) {
		super(message);
	}
}
