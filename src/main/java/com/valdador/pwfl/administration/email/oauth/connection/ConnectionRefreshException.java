package com.valdador.pwfl.administration.email.oauth.connection;

/**
 * New tokens for an OAuth2 connection could not be obtained.
 */
public class ConnectionRefreshException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConnectionRefreshException(String message, Throwable cause) {
		super(message, cause);
	}
}
