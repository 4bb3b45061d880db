package com.valdador.pwfl.administration.user.exception;

// A user must belong to at least one group
public class GroupNotAddedException extends InvalidUserException {

	public GroupNotAddedException(String message) {
		super(message);
	}
}
