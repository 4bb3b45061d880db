/*
 * Checked exception for an existing group; it carries only a message.
 */
package com.valdador.pwfl.administration.user.exception;

public class GroupAlreadyExistException extends Exception {

	public GroupAlreadyExistException(String message) {
		super(message);
	}
}
