package com.valdador.pwfl.web.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;

/**
 * Access to the request, session and logged-in user of the current thread for code that is not handed the request.
 * The request is found through Spring's RequestContextHolder.
 */
public final class SessionUtils {

	private SessionUtils() {
	}

	// The name the login stored in the session, or null outside a request or without a logged-in user.
	public static String getLoggedUserName() {
		return UserContext.current().name();
	}

	// For audit entries: the logged-in user's name or the audit's "unknown" user.
	public static String getLoggedUserNameOrUnknown() {
		String userName = getLoggedUserName();
		return userName != null ? userName : ManualAuditBuilder.UNKNOWN;
	}

	// Throws IllegalStateException when the thread serves no request.
	public static HttpServletRequest getCurrentRequest() {
		return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
	}

	// The session of the current request; one is created when there is none yet.
	public static HttpSession getCurrentSession() {
		return getCurrentRequest().getSession();
	}
}
