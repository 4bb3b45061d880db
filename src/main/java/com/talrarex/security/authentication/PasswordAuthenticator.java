package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.user.User;

import javax.servlet.http.HttpSession;

/**
 * Login of a user of the program: the hash of the given password must equal the stored one.
 */
public class PasswordAuthenticator extends AbstractAuthenticator {

	public PasswordAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		super(principal, session);
	}

	@Override
	public InternalAuthenticationResult authenticate() {
		User user = findUser(principal.getUsername());
		boolean authenticated = user != null && principal.getPassword() != null && user.getPassword() != null
				&& user.getPassword().equals(getUserService().hashPassword(principal.getPassword()));
		return result(user, authenticated, AuthenticationInterceptor.LoginType.PASSWORD);
	}
}
