package com.valdador.pwfl.security;

/**
 * How the login page leaves for an authenticator's URL: a plain redirect (GET) or a posted form.
 */
public enum SSORedirectType {
	GET, POST
}
