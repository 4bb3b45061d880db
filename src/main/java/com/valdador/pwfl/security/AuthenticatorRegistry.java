package com.valdador.pwfl.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The external authenticators of the application: every Authenticator bean.
 */
@Component
public class AuthenticatorRegistry {

	@Autowired(required = false)
	private List<Authenticator> authenticators = Collections.emptyList();

	public List<Authenticator> getAllAuthenticators() {
		return new ArrayList<Authenticator>(authenticators);
	}

	// null when no authenticator has that name
	public Authenticator getAuthenticator(String name) {
		for (Authenticator authenticator : authenticators) {
			if (authenticator.getName().equals(name)) {
				return authenticator;
			}
		}
		return null;
	}
}
