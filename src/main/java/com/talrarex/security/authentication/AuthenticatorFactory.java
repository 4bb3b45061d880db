package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.security.AuthenticationResult;

import javax.servlet.http.HttpSession;

/**
 * Chooses the authenticator of a login attempt: the external result when one is given, LDAP for a
 * domain login, otherwise the program's own passwords.
 */
public class AuthenticatorFactory {

	private AuthenticatorFactory() {
	}

	public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		return getAuthenticator(principal, session, null);
	}

	public static Authenticator getAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationResult externalResult) {
		if (externalResult != null) {
			return new ExternalAuthenticator(principal, session, externalResult);
		}
		if (principal.isDomainLogin()) {
			return new LdapAuthenticator(principal, session);
		}
		return new PasswordAuthenticator(principal, session);
	}
}
