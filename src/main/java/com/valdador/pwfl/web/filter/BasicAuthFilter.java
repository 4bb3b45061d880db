/*
 * Authenticates each request that carries an HTTP Basic Authorization header. It decodes the
 * credentials, optionally resolves a "domain/user" prefix through DomainService, and delegates the
 * password check to UserAuthorization. It audits the attempt, then runs the rest of the chain and
 * invalidates the session afterwards. Any failure ends with a plain-text status response and the
 * chain is not called. Requests without a Basic header, or to an excluded path, pass through
 * untouched.
 */
package com.valdador.pwfl.web.filter;

import com.google.common.collect.ImmutableMap;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.security.exception.BlockedUserException;
import com.valdador.pwfl.web.security.exception.CaptchaRequiredException;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UrlPathHelper;

public class BasicAuthFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(BasicAuthFilter.class);
	/**
	 * Both services are looked up once, when the filter instance is created, rather than injected.
	 */
	private final UserAuthorization userAuthorization = SpringContext.getBean(UserAuthorization.class);
	private final DomainService domainService = SpringContext.getBean(DomainService.class);

	private UrlPathHelper pathHelper = new UrlPathHelper();
	private final String HEADER_PREFIX = "Basic";
	/**
	 * These are matched as prefixes by isExcluded and are only consulted for requests with a Basic
	 * header; for example "/api/authentication/login" already covers
	 * "/api/authentication/login/redirect".
	 */
	private final List<String> excludes = Arrays.asList(
			"/api/authentication/login",
			"/api/authentication/logout",
			"/api/authentication/domains",
			"/api/authentication/sso/login",
			"/api/init/database/embedded",
			"/api/init/database/standalone",
			"/api/translation/bundle/cached/plusworkflow",
			"/api/password/expired",
			"/api/captcha",
			"/api/password/policy/profile",
			"/api/password/available",
			"/api/password/change",
			"/api/password/recovery",
			"/api/users/unblock",
			"/api/password/ldap/change",
			"/api/mobile/version",
			"/api/authentication/login/redirect",
			"/api/password/self/assign",
			"/api/system/version"
	);

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String authorization = httpRequest.getHeader("Authorization");
		// The scheme is compared case-insensitively, so "basic ..." is accepted; any other scheme,
		// or no header at all, goes straight down the chain.
		if(authorization != null
				&& authorization.toLowerCase().startsWith(HEADER_PREFIX.toLowerCase())) {
			String requestUrl = pathHelper.getPathWithinApplication(httpRequest);
			if(isExcluded(requestUrl)) {
				log.info("URL is excluded");
				chain.doFilter(request, response);
				return;
			}

			// Drops as many characters as the prefix is long, then the surrounding spaces, leaving
			// only the encoded part.
			String base64Credentials = authorization.substring(HEADER_PREFIX.length()).trim();
			byte[] credDecoded;
			try {
				credDecoded = Base64.getDecoder().decode(base64Credentials);
			} catch (IllegalArgumentException e) {
				sendHttpResponse(httpResponse, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
				return;
			}
			String credentials = new String(credDecoded, StandardCharsets.UTF_8);

			// Limit 2 splits only at the first colon, so the decoded text "ops/user1:pa:ss" gives
			// username "ops/user1" and password "pa:ss". Text with no colon gets a 401.
			String[] values = credentials.split(":",2);
			if (values.length < 2) {
				sendHttpResponse(httpResponse, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
				return;
			}
			String username = values[0];
			String password = values[1];
			Long domainId = null;
			// Only a two-part name selects a domain: "ops/user1" resolves domain "ops" and
			// continues as "user1". Both "user1" and "a/b/c" keep the whole string as the username
			// and leave domainId null.
			String[] domainUser = username.split("/");
			if(domainUser.length == 2) {
				String domainName = domainUser[0];
				Domain domain = domainService.getByName(domainName);
				if(domain == null) {
					sendHttpResponse(httpResponse, HttpServletResponse.SC_BAD_REQUEST, String.format("Domain %s does not exist", domainName));
					return;
				}
				domainId = domain.getId();
				username = domainUser[1];
			}
			// Gives a 409 when SessionManager already reports this username, before any password
			// check or audit entry.
			if (SessionManager.isLoggedIn(username)) {
			sendHttpResponse(httpResponse, HttpServletResponse.SC_CONFLICT, "User is already logged in");
				return;
			}
			boolean success = false;
			try {
				userAuthorization.authorizeUserWithMetaResult(username, password, domainId, httpRequest, true, false);
				success = true;
			} catch (UserAuthorizationException e) {
				sendHttpResponse(httpResponse, HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
				return;
			} catch (CaptchaRequiredException | BlockedUserException e) {
				sendHttpResponse(httpResponse, HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				return;
			} catch (Exception e) {
				sendHttpResponse(httpResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
				return;
			} finally {
				// Runs even after the returns in the catch blocks, so every attempt that reaches
				// authorization is audited, with success still false on failure.
				ManualAuditBuilder.getInstance()
						.type(AuditTypes.AUDIT_BASIC_AUTH)
						.username(username)
						.params(ImmutableMap.of(
								"domainUser", username,
								"url_address", requestUrl
						))
						.success(success)
						.build()
						.log();
			}

			// The session is invalidated even if downstream processing throws; getSession()
			// creates one first when none exists.
			try {
				chain.doFilter(request, response);
			} finally {
				HttpSession session = ((HttpServletRequest) request).getSession();
				session.invalidate();
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	private boolean isExcluded(String path) {
		return excludes.stream().anyMatch(path::startsWith);
	}

	/**
	 * Writing and flushing commits the response, which is why every caller returns right after.
	 */
	private void sendHttpResponse(HttpServletResponse httpResponse, int statusCode, String responseMessage) throws IOException {
		httpResponse.setStatus(statusCode);
		PrintWriter writer = httpResponse.getWriter();
		writer.print(responseMessage);
		writer.flush();
	}

	@Override
	public void destroy() {
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
