package com.valdador.pwfl.report.exception;

/**
 * No report has the given id.
 */
public class ReportNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReportNotFoundException(String message) {
		super(message);
	}
}
