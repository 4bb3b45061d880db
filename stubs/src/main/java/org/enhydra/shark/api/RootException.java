// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api;

/**
 * Base of the engine's checked exceptions.
 */
public class RootException extends Exception {

	private static final long serialVersionUID = 1L;

	public RootException(String message) {
		super(message);
	}

	public RootException(String message, Throwable cause) {
		super(message, cause);
	}
}
