package com.valdador.pwfl.dashboard.exception;

/**
 * The gadget does not exist or is not available to the user.
 */
public class GadgetNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GadgetNotFoundException(String gadgetId) {
		super("Gadget [" + gadgetId + "] not found");
	}
}
