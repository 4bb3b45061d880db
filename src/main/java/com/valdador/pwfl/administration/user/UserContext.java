package com.valdador.pwfl.administration.user;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The user on whose behalf the current request runs: the user name that the login stored in the HTTP session under
 * "username". The request is found through Spring's RequestContextHolder, so outside a request, and in a request
 * without a logged-in user, no user is active.
 */
public final class UserContext {

	private static final String SESSION_USER_NAME = "username";

	private final String name;

	private UserContext(String name) {
		this.name = name;
	}

	public static UserContext current() {
		return new UserContext(sessionUserName());
	}

	public static boolean isActive() {
		return current().name() != null;
	}

	// The logged-in user's name, or null when no user is active.
	public String name() {
		return name;
	}

	// UserInfo of the logged-in user (from UserInfoCache), or null when no user is active.
	public UserInfo getUser() {
		return name == null ? null : UserInfoCache.get().get(name);
	}

	private static String sessionUserName() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes == null) {
			return null;
		}
		// Reads the session without creating one.
		Object userName = attributes.getAttribute(SESSION_USER_NAME, RequestAttributes.SCOPE_SESSION);
		return userName instanceof String && StringUtils.isNotBlank((String) userName) ? (String) userName : null;
	}
}
