package com.talrarex.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The HTTP sessions of logged-in users. A login registers its session; the session leaves the
 * register by itself when it is invalidated or times out (a binding listener kept in the session).
 */
public class SessionManager {

	private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

	private static final String REGISTRATION_ATTRIBUTE = SessionManager.class.getName() + ".REGISTRATION";

	private static final Map<String, Set<HttpSession>> sessions = new ConcurrentHashMap<String, Set<HttpSession>>();

	private SessionManager() {
	}

	/**
	 * Registers the session as a logged-in session of the user.
	 */
	public static void register(HttpSession session, String username) {
		session.setAttribute(REGISTRATION_ATTRIBUTE, new Registration(username));
	}

	public static boolean isLoggedIn(String username) {
		Set<HttpSession> userSessions = username == null ? null : sessions.get(username);
		return userSessions != null && !userSessions.isEmpty();
	}

	// Number of logged-in sessions of all users.
	public static int getLoggedInSessionsCount() {
		int count = 0;
		for (Set<HttpSession> userSessions : sessions.values()) {
			count += userSessions.size();
		}
		return count;
	}

	/**
	 * Invalidates every logged-in session of the user; with keepCurrent the session of the
	 * request being served stays.
	 */
	public static void invalidateSession(String username, boolean keepCurrent) {
		Set<HttpSession> userSessions = username == null ? null : sessions.get(username);
		if (userSessions == null) {
			return;
		}
		String currentId = keepCurrent ? currentSessionId() : null;
		for (HttpSession session : new ArrayList<HttpSession>(userSessions)) {
			if (currentId != null && currentId.equals(session.getId())) {
				continue;
			}
			try {
				session.invalidate();
			} catch (IllegalStateException ex) {
				// already invalidated
				userSessions.remove(session);
			}
			log.info("Session of user {} invalidated", username);
		}
	}

	private static String currentSessionId() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
			HttpSession session = request.getSession(false);
			return session == null ? null : session.getId();
		}
		return null;
	}

	private static class Registration implements HttpSessionBindingListener, Serializable {

		private static final long serialVersionUID = 1L;

		private final String username;

		Registration(String username) {
			this.username = username;
		}

		@Override
		public void valueBound(HttpSessionBindingEvent event) {
			sessions.computeIfAbsent(username, key -> ConcurrentHashMap.newKeySet()).add(event.getSession());
		}

		@Override
		public void valueUnbound(HttpSessionBindingEvent event) {
			Set<HttpSession> userSessions = sessions.get(username);
			if (userSessions != null) {
				userSessions.remove(event.getSession());
			}
		}
	}
}
