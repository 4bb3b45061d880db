package com.valdador.pwfl.administration.email.configuration;

/**
 * How a mail configuration logs in to its SMTP server.
 */
public enum EmailAuthenticationMethod {
	NONE, PASSWORD, OAUTH2
}
