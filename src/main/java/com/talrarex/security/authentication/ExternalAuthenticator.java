/*
 * Turns an outcome that an external mechanism has already decided into the program's own login
 * result. It looks up the account, tags the login as AUTOLOGIN or SSO, and passes the external
 * success flag through result(), so a missing account still means not authenticated.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.security.AuthenticationResult;

import javax.servlet.http.HttpSession;

/**
 * Login already established by an external authenticator (SSO provider, token, SPNEGO): the
 * account must exist and the external result must be a success.
 */
public class ExternalAuthenticator extends AbstractAuthenticator {

	private final AuthenticationResult externalResult;

	public ExternalAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationResult externalResult) {
		super(principal, session);
		this.externalResult = externalResult;
	}

	@Override
	public InternalAuthenticationResult authenticate() {
		// A domain login without a domain name looks up the plain user name, not
		// "domainName/userName".
		String accountName = principal.isDomainLogin() && principal.getDomainName() != null
				? principal.getDomainName() + "/" + principal.getUsername()
				: principal.getUsername();
		User user = findUser(accountName);
		// Only the exact text "AUTOLOGIN" counts; any other authenticator name, including null, is
		// reported as SSO.
		AuthenticationInterceptor.LoginType method = AuthenticationInterceptor.LoginType.AUTOLOGIN.toString().equals(externalResult.getAuthenticator())
				? AuthenticationInterceptor.LoginType.AUTOLOGIN
				: AuthenticationInterceptor.LoginType.SSO;
		return result(user, externalResult.isSuccess(), method);
	}
}
