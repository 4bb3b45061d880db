package com.valdador.pwfl.administration.email.oauth.client;

/**
 * How an OAuth2 client gets its tokens: through the user's consent (authorization code) or with its own
 * credentials.
 */
public enum OAuth2AuthenticationMethod {
	AUTHORIZATION_CODE, CLIENT_CREDENTIALS
}
