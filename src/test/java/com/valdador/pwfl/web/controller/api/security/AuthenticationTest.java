package com.valdador.pwfl.web.controller.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.SessionManager;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Password login service, API login/logout and domains, HTTP Basic login, token
 * auto-login, SSO login, SPNEGO auto-login and guest-user URL gate. The program runs
 * unlicensed, so only the administrator may log in; every other user, the guest included, is refused.
 */
class AuthenticationTest extends WebAppTestBase {

	private static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36);

	@Test
	void apiLoginChecksThePasswordAndLogsOut() throws Exception {
		assertTrue(get("/api/authentication/domains").body().startsWith("[{\"id\":null,\"name\":\"PlusWorkflow\"}"));

		HttpResponse<String> wrong = apiLogin("admin", "wrong");
		assertEquals(403, wrong.statusCode());

		HttpResponse<String> login = apiLogin("admin", "enhydra");
		assertEquals("admin", login.body());
		assertEquals("true", get("/api/authorization/adminMode").body());

		get("/api/authentication/logout");
		// a client that is no longer logged in is shown the login page again
		assertEquals(200, get("/Login.do").statusCode());

		HttpResponse<String> redirect = post("/api/authentication/login/redirect",
				Map.of("userName", "admin", "password", "enhydra", "redirect", "/ShowUserDefaultView.do"));
		assertEquals(303, redirect.statusCode());
		assertEquals("/ShowUserDefaultView.do", redirect.headers().firstValue("Location").orElse(""));
		assertEquals(302, get("/Login.do").statusCode());
	}

	@Test
	void unlicensedSystemRefusesEveryUserButTheAdministrator() throws Exception {
		String userId = "plain" + RUN;
		try (Connection db = db()) {
			insertUser(db, userId, "secret1");
			boolean guestAdded = insertUser(db, "anonymous", "secret1");
			try {
				HttpResponse<String> plain = apiLogin(userId, "secret1");
				assertTrue(plain.body().contains("problem with the system licence"), plain.body());
				assertEquals(200, get("/Login.do").statusCode());

				// the guest account cannot log in either, so the guest URL gate is never reached unlicensed
				HttpResponse<String> guest = post(LOGIN_SERVLET, Map.of("username", "anonymous", "password", "secret1"));
				assertTrue(guest.body().contains("\"success\":false"), guest.body());
				assertEquals(200, get("/Login.do").statusCode());
			} finally {
				if (guestAdded) {
					try (PreparedStatement ps = db.prepareStatement("delete from usertable where userid = ?")) {
						ps.setString(1, "anonymous");
						ps.executeUpdate();
					}
				}
			}
		}
		// a logged-in user who is not the guest passes the gate to pages outside its whitelist
		login("admin", "enhydra");
		assertEquals(200, get("/AddingSystemRights.do").statusCode());
	}

	@Test
	void basicAuthorizationLogsInForOneRequest() throws Exception {
		// a user with a logged-in session elsewhere is refused, so the sessions of earlier tests are ended first
		SessionManager.invalidateSession("admin", false);
		assertEquals("true", basic("/api/authorization/adminMode", "admin:enhydra").body());
		// the session made for that request is gone afterwards
		assertEquals(200, get("/Login.do").statusCode());

		HttpResponse<String> wrong = basic("/api/authorization/adminMode", "admin:wrong");
		assertEquals(401, wrong.statusCode());
		HttpResponse<String> domain = basic("/api/authorization/adminMode", "nodomain/admin:enhydra");
		assertEquals(400, domain.statusCode());
		assertEquals("Domain nodomain does not exist", domain.body());
		// credentials without a colon are refused like a wrong password
		assertEquals(401, basic("/api/authorization/adminMode", "admin").statusCode());
		// excluded paths ignore the header
		assertEquals("{\"version\":2}", basic("/api/mobile/version", "admin:wrong").body());

		login("admin", "enhydra");
		HttpResponse<String> twice = basic("/api/authorization/adminMode", "admin:enhydra");
		assertEquals(409, twice.statusCode());
	}

	@Test
	void externalLoginsWithoutAConfiguredProviderEndOnTheLoginPage() throws Exception {
		HttpResponse<String> token = get("/api/autoLogin?token=abc&configId=cfg");
		assertTrue(token.body().contains("Automatic login failed"), token.body());

		HttpResponse<String> sso = get("/api/authentication/sso/login?provider=nosuch");
		assertTrue(sso.body().contains("Single sign-on provider nosuch is not registered"), sso.body());

		// no negotiated (SPNEGO) user reaches the action without a Kerberos server: the licence check refuses
		HttpResponse<String> spnego = get("/AutoLogin.do");
		assertTrue(spnego.body().contains("success:false, license:false"), spnego.body());
		assertEquals(200, get("/Login.do").statusCode());
	}

	@Test
	void standInProviderLogsTheAdministratorInBySingleSignOnAndByTokenThenOut() throws Exception {
		// the login page's button leads to the stand-in's own login step, which sends the user back with a code
		Matcher button = Pattern.compile("(http://127\\.0\\.0\\.1:\\d+)/login\\?callback=([^&\"]+)").matcher(get("/Login.do").body());
		assertTrue(button.find());
		String provider = button.group(1);
		String callback = URLDecoder.decode(button.group(2), StandardCharsets.UTF_8);
		assertTrue(open(provider + "/login?callback=" + button.group(2)).body().contains("name=\"username\""));

		HttpResponse<String> sso = postTo(provider + "/login", Map.of("username", "admin", "callback", callback));
		HttpResponse<String> back = open(sso.headers().firstValue("Location").orElse(""));
		assertEquals(302, back.statusCode());
		assertEquals("true", get("/api/authorization/adminMode").body());
		// logout goes where the provider asks after a single sign-on
		HttpResponse<String> logout = get("/Logout.do");
		assertTrue(logout.headers().firstValue("Location").orElse("").endsWith("/LoginManual.do"), logout.toString());
		assertEquals(200, get("/LoginManual.do").statusCode());

		String token = postTo(provider + "/token", Map.of("username", "admin")).body();
		assertEquals(302, get("/api/autoLogin?token=" + token + "&configId=standin").statusCode());
		assertEquals("true", get("/api/authorization/adminMode").body());
		get("/Logout.do");
		assertEquals(200, get("/Login.do").statusCode());
		// a token is good once
		assertTrue(get("/api/autoLogin?token=" + token + "&configId=standin").body().contains("Automatic login failed"));

		// the licence check still refuses every other user after the provider's step
		String userId = "sso" + RUN;
		try (Connection db = db()) {
			insertUser(db, userId, "secret1");
		}
		HttpResponse<String> other = postTo(provider + "/login", Map.of("username", userId, "callback", callback));
		HttpResponse<String> refused = open(other.headers().firstValue("Location").orElse(""));
		assertTrue(refused.body().contains("problem with the system licence"), refused.body());
	}

	private HttpResponse<String> open(String url) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> postTo(String url, Map<String, String> form) throws Exception {
		String body = form.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> apiLogin(String user, String password) throws Exception {
		return post("/api/authentication/login", Map.of("userName", user, "password", password));
	}

	private HttpResponse<String> basic(String path, String credentials) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	private static boolean insertUser(Connection db, String userId, String password) throws Exception {
		try (PreparedStatement ps = db.prepareStatement("insert into usertable(userid, firstname, lastname, password, email, active)"
				+ " select ?, ?, ?, ?, ?, true where not exists (select 1 from usertable where userid = ?)")) {
			ps.setString(1, userId);
			ps.setString(2, "First");
			ps.setString(3, "Last");
			ps.setString(4, Base64.getEncoder().encodeToString(
					MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))));
			ps.setString(5, userId + "@example.com");
			ps.setString(6, userId);
			return ps.executeUpdate() == 1;
		}
	}
}
