package com.valdador.pwfl.workflow.process.internal.exception;

/** Another user is accepting the activity now. */
public class AlreadyAcceptingByAnotherUser extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlreadyAcceptingByAnotherUser() {
		super("Another user is accepting the activity now.");
	}
}
