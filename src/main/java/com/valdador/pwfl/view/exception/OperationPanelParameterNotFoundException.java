package com.valdador.pwfl.view.exception;

/**
 * No operation panel parameter has the requested id.
 */
public class OperationPanelParameterNotFoundException extends Exception {

	public OperationPanelParameterNotFoundException(String message) {
		super(message);
	}
}
