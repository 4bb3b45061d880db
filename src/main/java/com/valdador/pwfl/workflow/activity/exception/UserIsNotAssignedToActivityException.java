/*
 * Checked exception declared by ActivityService.openActivity; carries only a message.
 */
package com.valdador.pwfl.workflow.activity.exception;

public class UserIsNotAssignedToActivityException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserIsNotAssignedToActivityException(String message) {
		super(message);
	}
}
