package com.valdador.pwfl.dashboard.exception;

/**
 * A dashboard of the name exists already.
 */
public class DashboardAlreadyExistsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DashboardAlreadyExistsException() {
		super();
	}

	public DashboardAlreadyExistsException(String message) {
		super(message);
	}
}
