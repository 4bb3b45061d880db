package com.valdador.pwfl.core.context;

/**
 * A context (for example the logged-in user's) was asked for while none is active. Unchecked.
 */
public class ContextNotActiveException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ContextNotActiveException(String message) {
		super(message);
	}
}
