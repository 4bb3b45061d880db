package com.valdador.pwfl.workflow.form.validator.error;

/** The confirmation (message and title) declared for a validator. */
public class DefinedConfirmation {

	private final String message;
	private final String title;

	public DefinedConfirmation(String message, String title) {
		this.message = message;
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}
}
