package com.valdador.pwfl.security;

/**
 * Outcome of an external authentication (SSO, token, SPNEGO): whether it succeeded, the user name
 * it established, the authenticator that produced it and a message on failure.
 */
public class AuthenticationResult {

	private String authenticator;
	private final boolean success;
	private final String userName;
	private final String failureMessage;

	public AuthenticationResult(boolean success, String userName) {
		this(null, success, userName, null);
	}

	public AuthenticationResult(String authenticator, boolean success, String userName, String failureMessage) {
		this.authenticator = authenticator;
		this.success = success;
		this.userName = userName;
		this.failureMessage = failureMessage;
	}

	public String getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getUserName() {
		return userName;
	}

	public String getFailureMessage() {
		return failureMessage;
	}
}
