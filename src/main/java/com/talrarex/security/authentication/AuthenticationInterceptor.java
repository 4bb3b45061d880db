package com.talrarex.security.authentication;

/**
 * Kinds of login that the authentication step reports.
 */
public interface AuthenticationInterceptor {

	enum LoginType {
		// password of a user of the program
		PASSWORD,
		// bind to the user's LDAP domain
		LDAP,
		// established by an external authenticator (SSO provider, SPNEGO)
		SSO,
		// established by the token auto-login authenticator
		AUTOLOGIN,
		UNIVERSAL_PASSWORD
	}
}
