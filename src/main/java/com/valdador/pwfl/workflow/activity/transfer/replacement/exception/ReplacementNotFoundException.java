package com.valdador.pwfl.workflow.activity.transfer.replacement.exception;

/** A replacement rule that is asked for does not exist. */
public class ReplacementNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReplacementNotFoundException(String message) {
		super(message);
	}
}
