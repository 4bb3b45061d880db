package com.valdador.pwfl.workflow.form.exception;

/** An acceptance of tasks failed. */
public class AcceptanceException extends Exception {

	private static final long serialVersionUID = 1L;

	public AcceptanceException(String message) {
		super(message);
	}
}
