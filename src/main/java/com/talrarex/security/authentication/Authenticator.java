package com.talrarex.security.authentication;

/**
 * Checks the credentials of one login attempt.
 */
public interface Authenticator {

	AbstractAuthenticator.InternalAuthenticationResult authenticate();
}
