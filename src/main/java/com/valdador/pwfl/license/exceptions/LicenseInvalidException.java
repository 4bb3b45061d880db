package com.valdador.pwfl.license.exceptions;

/**
 * A licence file that cannot be read or verified.
 */
public class LicenseInvalidException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseInvalidException(String message) {
		super(message);
	}

	public LicenseInvalidException(String message, Throwable cause) {
		super(message, cause);
	}
}
