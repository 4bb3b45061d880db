package com.valdador.pwfl.view.exception;

/**
 * The user has no operation panel.
 */
public class OperationPanelNotFoundException extends RuntimeException {

	public OperationPanelNotFoundException(String message) {
		super(message);
	}
}
