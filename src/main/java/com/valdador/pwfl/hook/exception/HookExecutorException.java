package com.valdador.pwfl.hook.exception;

/**
 * A hook failed while it was being run.
 */
public class HookExecutorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HookExecutorException(String message, Throwable cause) {
		super(message, cause);
	}
}
