package com.valdador.pwfl.workflow.form.validator.error;

/** The error text declared for a validator. */
public class DefinedError {

	private final String message;

	public DefinedError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
