/*
 * Guards sessions against use from an IP address other than the one stored in them, but only when
 * the system parameter CHECK_SESSION_CREATOR_IP is on. On a mismatch, it writes a failed security
 * audit entry, expires the JSESSIONID cookie and forwards to the login page instead of continuing
 * the chain. Requests with no session, or with no stored IP, pass normally.
 */
package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionFixationSecurityFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(SessionFixationSecurityFilter.class);

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// The parameter is read on every request.
		if (SystemProperties.getBoolean(DefinedSystemParameter.CHECK_SESSION_CREATOR_IP)) {
			if (checkRequestIpValid((HttpServletRequest) request, (HttpServletResponse) response)) {
				chain.doFilter(request, response);
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	private boolean checkRequestIpValid(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Passing false avoids creating a session, so requests without one are always allowed.
		HttpSession session = request.getSession(false);
		if (session != null) {
			String ip = request.getRemoteAddr();
			String ipInSession = (String) session.getAttribute("sessionCreatorIP");
			// Compared as exact strings, so any difference in remote address text counts as a
			// mismatch.
			if (ipInSession != null && !ipInSession.equals(ip)) {
				log.info("Wykryto próbę nieautoryzowanego dostępu z adresu IP:  " + ip);
				buildAudit(ip);
				eraseSessionIdCookie(request, response);
				// The path starts with "/", so it resolves against the context root.
				request.getRequestDispatcher("/Login.do").forward(request, response);
				return false;
			}
		}
		return true;
	}

	private void buildAudit(String ip) {
		 // The audit entry records the offending address and the user name SessionUtils reports
		 // for the current request.
		 ManualAuditBuilder.getInstance()
		 	.ipAddress(ip)
		 	.success(false)
		 	.type(AuditTypes.AUDIT_SECURITY)
		 	.username(SessionUtils.getLoggedUserName())
		 	.build()
		 	.log();
	}

	private void eraseSessionIdCookie(HttpServletRequest request, HttpServletResponse response) {
		// Only the first JSESSIONID cookie is expired. Its path must match the one it was set
		// with, so an empty context path becomes "/", and max age 0 tells the browser to delete
		// it.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals("JSESSIONID")) {
					cookie.setValue("");
					cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
					cookie.setMaxAge(0);
					response.addCookie(cookie);
					return;
				}
			}
		}
	}

	@Override
	public void destroy() {

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}
}
