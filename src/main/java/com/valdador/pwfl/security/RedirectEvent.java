package com.valdador.pwfl.security;

/**
 * Moments at which an authenticator may send the browser to its own URL.
 */
public enum RedirectEvent {
	MANUAL_LOGOUT, AUTOMATIC_LOGOUT, AUTHENTICATION_FAILED
}
