package com.valdador.pwfl.workflow.process.internal.exception;

/** The activity is suspended, so it cannot be opened. */
public class ActivitySuspended extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ActivitySuspended() {
		super("The activity is suspended, so it cannot be opened.");
	}
}
