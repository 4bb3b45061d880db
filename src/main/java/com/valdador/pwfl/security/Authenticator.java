package com.valdador.pwfl.security;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * An external authenticator (SSO provider, token login) registered as a Spring bean; its name is
 * the provider id used in requests and in the session attribute "ssoProvider".
 */
public interface Authenticator {

	String getName();

	AuthenticationResult authenticate(HttpServletRequest request);

	AuthenticationButton authenticationButtonDefinition();

	// Paths under the context path to go to on the given events; events without one are absent.
	Map<RedirectEvent, String> getRedirections();
}
