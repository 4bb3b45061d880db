package com.valdador.pwfl.security;

/**
 * A login-page button of an authenticator: its label, the URL it leads to and how it goes there.
 */
public class AuthenticationButton {

	private final String label;
	private final String url;
	private final SSORedirectType redirectType;

	public AuthenticationButton(String label, String url, SSORedirectType redirectType) {
		this.label = label;
		this.url = url;
		this.redirectType = redirectType;
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}

	public SSORedirectType getRedirectType() {
		return redirectType;
	}
}
