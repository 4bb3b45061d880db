/*
 * Unchecked wrapper for a failure thrown while a validator ran; built with only a cause, so its
 * message is the cause's toString.
 */
package com.valdador.pwfl.workflow.form.validator.error;

/** A validator failed while running. */
public class ValidatorEvaluatorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ValidatorEvaluatorException(Throwable cause) {
		super(cause);
	}
}
