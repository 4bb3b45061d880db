package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Base of the authenticators: finds the program's user account for the login and builds the
 * result, which on success registers the login in the HTTP session.
 */
public abstract class AbstractAuthenticator implements Authenticator {

	public static final String INTERNAL_DOMAIN = "plusworkflow";

	protected final WorkflowPrincipal principal;
	protected final HttpSession session;

	protected AbstractAuthenticator(WorkflowPrincipal principal, HttpSession session) {
		this.principal = principal;
		this.session = session;
	}

	protected UserService getUserService() {
		return SpringContext.getBean(UserService.class);
	}

	/**
	 * The program's account for a login name; domain users are kept as "domainName/userName".
	 */
	protected User findUser(String accountName) {
		return accountName == null ? null : getUserService().getUser(accountName);
	}

	protected InternalAuthenticationResult result(User user, boolean authenticated, AuthenticationInterceptor.LoginType method) {
		String domain = principal.getDomainId() == null ? INTERNAL_DOMAIN : principal.getDomainId();
		return new InternalAuthenticationResult(user, authenticated, method, session, domain);
	}

	/**
	 * Outcome of authenticate(): whether the account exists and the credentials were right.
	 */
	public static class InternalAuthenticationResult {

		private static final String USERNAME_ATTRIBUTE = "username";
		private static final String DOMAIN_ATTRIBUTE = "domain";
		private static final String CREATOR_IP_ATTRIBUTE = "sessionCreatorIP";

		private final User user;
		private final boolean authenticated;
		private final AuthenticationInterceptor.LoginType authenticationMethod;
		private final String domain;
		private HttpSession session;

		public InternalAuthenticationResult(User user, boolean authenticated, AuthenticationInterceptor.LoginType authenticationMethod,
				HttpSession session, String domain) {
			this.user = user;
			this.authenticated = authenticated && user != null;
			this.authenticationMethod = authenticationMethod;
			this.session = session;
			this.domain = domain;
		}

		public boolean userExists() {
			return user != null;
		}

		public User getUser() {
			return user;
		}

		public boolean authenticated() {
			return authenticated;
		}

		public AuthenticationInterceptor.LoginType getAuthenticationMethod() {
			return authenticationMethod;
		}

		/**
		 * Marks the session as logged in for the user and returns it; the address of the current request, if any, is
		 * recorded as the session's creator.
		 */
		public HttpSession registrateInSession() {
			if (!authenticated) {
				throw new IllegalStateException("Not authenticated");
			}
			if (session.getAttribute(CREATOR_IP_ATTRIBUTE) == null
					&& RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes) {
				session.setAttribute(CREATOR_IP_ATTRIBUTE,
						((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().getRemoteAddr());
			}
			session.setAttribute(USERNAME_ATTRIBUTE, user.getUserName());
			session.setAttribute(DOMAIN_ATTRIBUTE, domain);
			SessionManager.register(session, user.getUserName());
			return session;
		}

		/**
		 * As registrateInSession(), on a new session of the request (the session id changes at
		 * login) that also records the client address.
		 */
		public HttpSession registrateInSession(HttpServletRequest request) {
			HttpSession old = request.getSession(false);
			if (old != null) {
				try {
					old.invalidate();
				} catch (IllegalStateException ex) {
					// already invalidated
				}
			}
			session = request.getSession(true);
			session.setAttribute(CREATOR_IP_ATTRIBUTE, request.getRemoteAddr());
			return registrateInSession();
		}

		/**
		 * Removes what a registration put into the session.
		 */
		public void invalidateInSession() {
			try {
				session.removeAttribute(USERNAME_ATTRIBUTE);
				session.removeAttribute(DOMAIN_ATTRIBUTE);
				session.removeAttribute(SessionManager.class.getName() + ".REGISTRATION");
			} catch (IllegalStateException ex) {
				// session already invalidated
			}
		}
	}
}
