package com.valdador.pwfl.dashboard.exception;

/**
 * The dashboard does not exist or is not available.
 */
public class DashboardNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DashboardNotFoundException() {
		super();
	}

	public DashboardNotFoundException(String message) {
		super(message);
	}
}
