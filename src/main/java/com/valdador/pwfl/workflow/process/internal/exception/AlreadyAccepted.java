package com.valdador.pwfl.workflow.process.internal.exception;

/** The activity is already completed or accepted. */
public class AlreadyAccepted extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlreadyAccepted() {
		super("The activity is already completed or accepted.");
	}
}
