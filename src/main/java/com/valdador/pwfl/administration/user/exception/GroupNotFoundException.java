/*
 * Checked exception for a missing group, with or without a message.
 */
package com.valdador.pwfl.administration.user.exception;

public class GroupNotFoundException extends Exception {

	public GroupNotFoundException() {
		super();
	}

	public GroupNotFoundException(String message) {
		super(message);
	}
}
