package com.valdador.pwfl.workflow.process.internal.exception;

/** The activity is already accepted, or another user is accepting it now. */
public class AlreadyAcceptedOrAcceptingByAnotherUser extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlreadyAcceptedOrAcceptingByAnotherUser() {
		super("The activity is already accepted, or another user is accepting it now.");
	}
}
