// Stand-in for an outside sign-in service (identity provider) and its two connectors, the single sign-on provider
// "standin" and the token login "autologin": the service's own login step takes a user name, no password. It is made
// only under the Spring profile "standin-idp" (system property spring.profiles.active=standin-idp).
package com.valdador.pwfl.security.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valdador.pwfl.security.AuthenticationButton;
import com.valdador.pwfl.security.AuthenticationResult;
import com.valdador.pwfl.security.Authenticator;
import com.valdador.pwfl.security.RedirectEvent;
import com.valdador.pwfl.security.SSORedirectType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * A small HTTP server on a free port of 127.0.0.1, started with the program; the login page's button holds its address.
 * {@code GET /login?callback=...} shows its login form; {@code POST /login} (username, callback) issues a one-time code
 * and sends the browser to the callback with {@code code=...}. {@code POST /token} (username) answers a one-time token
 * for {@code /api/autoLogin?token=...&configId=standin}. The connectors below redeem codes and tokens.
 */
@Component
@Profile("standin-idp")
public class StandInIdentityProvider {

	public static final String NAME = "standin";

	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final HttpServer server;

	public StandInIdentityProvider() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/login", this::login);
		server.createContext("/token", this::token);
		server.start();
	}

	@PreDestroy
	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void login(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String code = UUID.randomUUID().toString();
			codes.put(code, form.getOrDefault("username", ""));
			String callback = form.getOrDefault("callback", "");
			exchange.getResponseHeaders().add("Location", callback + (callback.contains("?") ? "&" : "?") + "code=" + code);
			send(exchange, 302, "");
		} else {
			String callback = form(exchange.getRequestURI().getRawQuery()).getOrDefault("callback", "");
			send(exchange, 200, "<!DOCTYPE html><html><body><h1>Stand-in sign-in service</h1><form method=\"post\" action=\"/login\">"
					+ "<input type=\"hidden\" name=\"callback\" value=\"" + callback.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>"
					+ "<label>User <input name=\"username\"/></label><input type=\"submit\" value=\"Sign in\"/></form></body></html>");
		}
	}

	private void token(HttpExchange exchange) throws IOException {
		String token = UUID.randomUUID().toString();
		tokens.put(token, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getOrDefault("username", ""));
		send(exchange, 200, token);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> values = new HashMap<>();
		if (body != null && !body.isEmpty()) {
			for (String pair : body.split("&")) {
				String[] parts = pair.split("=", 2);
				values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static AuthenticationResult result(String name, String userName) {
		return new AuthenticationResult(name, userName != null, userName, userName == null ? "The stand-in sign-in service did not confirm the login" : null);
	}

	/** Single sign-on through the service: its login button, the callback's code, and where logouts go. */
	@Component
	@Profile("standin-idp")
	public static class SsoConnector implements Authenticator {

		@Autowired
		private StandInIdentityProvider provider;

		@Override
		public String getName() {
			return NAME;
		}

		@Override
		public AuthenticationResult authenticate(HttpServletRequest request) {
			String code = request.getParameter("code");
			return result(NAME, code == null ? null : provider.codes.remove(code));
		}

		@Override
		public AuthenticationButton authenticationButtonDefinition() {
			String callback = ServletUriComponentsBuilder.fromCurrentContextPath().path("/api/authentication/sso/login")
					.queryParam("provider", NAME).toUriString();
			return new AuthenticationButton("Stand-in sign-in service",
					provider.getUrl() + "/login?callback=" + URLEncoder.encode(callback, StandardCharsets.UTF_8), SSORedirectType.GET);
		}

		@Override
		public Map<RedirectEvent, String> getRedirections() {
			Map<RedirectEvent, String> redirections = new HashMap<>();
			redirections.put(RedirectEvent.MANUAL_LOGOUT, "/LoginManual.do");
			redirections.put(RedirectEvent.AUTOMATIC_LOGOUT, "/LoginManual.do");
			return redirections;
		}
	}

	/** Token login: a token the service issued, for the configuration named after the service. */
	@Component
	@Profile("standin-idp")
	public static class TokenConnector implements Authenticator {

		@Autowired
		private StandInIdentityProvider provider;

		@Override
		public String getName() {
			return "autologin";
		}

		@Override
		public AuthenticationResult authenticate(HttpServletRequest request) {
			String token = (String) request.getAttribute("token");
			boolean ours = NAME.equals(request.getAttribute("configId")) && token != null;
			return result(getName(), ours ? provider.tokens.remove(token) : null);
		}

		// token logins start from a link that the service hands out, not from a button
		@Override
		public AuthenticationButton authenticationButtonDefinition() {
			return null;
		}

		@Override
		public Map<RedirectEvent, String> getRedirections() {
			return Collections.emptyMap();
		}
	}
}
