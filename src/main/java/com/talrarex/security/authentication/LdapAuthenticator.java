package com.talrarex.security.authentication;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.user.User;

import javax.servlet.http.HttpSession;

/**
 * Login of a domain user: an LDAP bind with the given credentials to the domain's server. The
 * program's account of the user is "domainName/userName". After a failed bind the LDAP error is
 * available.
 */
public class LdapAuthenticator extends AbstractAuthenticator {

	private LdapErrorCodes errorCode;
	private String errorMessage;

	public LdapAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		super(principal, session);
	}

	@Override
	public InternalAuthenticationResult authenticate() {
		User user = findUser(principal.getDomainName() + "/" + principal.getUsername());
		boolean authenticated = false;
		if (user != null) {
			LDAPManager ldapManager = new LDAPManager();
			authenticated = ldapManager.AuthorizeUserInDomain(principal.getUsername(), principal.getPassword(), principal.getDomainId());
			if (!authenticated) {
				errorCode = ldapManager.getErrorCode();
				errorMessage = ldapManager.getErrorMessage();
			}
		}
		return result(user, authenticated, AuthenticationInterceptor.LoginType.LDAP);
	}

	public LdapErrorCodes getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
