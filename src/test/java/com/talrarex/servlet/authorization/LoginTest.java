/*
 * Drives the login flow over HTTP with the shared test client: the login page, the login servlet
 * it posts to, the auto-login redirect and the captcha after repeated failures. formAction reads
 * the form's target from the page itself. setAutoLogin writes the AUTO_LOGIN system parameter
 * directly in the database, and the second test sets it back to false in a finally block so later
 * tests get the manual page.
 */
package com.talrarex.servlet.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.user.security.captcha.service.CaptchaService;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Login page and login servlet: the first administrator logs in with the form the login page posts.
 */
class LoginTest extends WebAppTestBase {

	@Test
	void administratorLogsInThroughTheLoginPage() throws Exception {
		// a first visit: no session cookie yet, and the page's addresses carry no session id
		HttpResponse<String> page = get("/Login.do");
		assertEquals(200, page.statusCode());
		String action = formAction(page.body());
		assertEquals(LOGIN_SERVLET, action);

		// A wrong password answers with success false in the body, not with an error status.
		HttpResponse<String> wrong = post(action, Map.of("username", "admin", "password", "wrong"));
		assertTrue(wrong.body().contains("\"success\":false"), wrong.body());

		HttpResponse<String> login = post(action, Map.of("username", "admin", "password", "enhydra"));
		assertTrue(login.body().contains("\"success\":true"), login.body());
		// a logged-in user is sent on from the login page
		HttpResponse<String> again = get("/Login.do");
		// The shared client keeps the session cookie, so after the good login the same page
		// redirects.
		assertEquals(302, again.statusCode());
	}

	@Test
	void autoLoginSendsToTheAutomaticLoginAndLoginManualShowsThePage() throws Exception {
		setAutoLogin("true");
		try {
			HttpResponse<String> login = get("/Login.do");
			assertEquals(302, login.statusCode());
			String automatic = login.headers().firstValue("Location").orElse("");
			assertTrue(automatic.contains("/sso/login.do"), automatic);
			// no negotiated (SPNEGO) user without a Kerberos server: the automatic login's licence check refuses it
			HttpResponse<String> refused = get(automatic.substring(automatic.indexOf("/sso/login.do")));
			assertTrue(refused.body().contains("success:false, license:false"), refused.body());

			HttpResponse<String> manual = get("/LoginManual.do");
			assertEquals(200, manual.statusCode());
			assertTrue(manual.body().contains("id=\"loginForm\""), manual.body());
			login("admin", "enhydra");
			// Once logged in, the manual page redirects too, just like Login.do.
			assertEquals(302, get("/LoginManual.do").statusCode());
		} finally {
			setAutoLogin("false");
		}
	}

	@Test
	void afterThreeWrongPasswordsTheLoginPageSendsTheCaptcha() throws Exception {
		String action = formAction(get("/Login.do").body());
		HttpResponse<String> wrong = null;
		// Posts MAX_FAILED_LOGINS wrong passwords in a row; only the last answer is checked for
		// requireCaptcha.
		for (int i = 0; i < CaptchaService.MAX_FAILED_LOGINS; i++) {
			wrong = post(action, Map.of("username", "admin", "password", "wrong"));
		}
		assertTrue(wrong.body().contains("\"requireCaptcha\":true"), wrong.body());
		String page = get("/Login.do").body();
		assertTrue(page.contains("'/api/captcha/'") && page.contains("name=\"captchaId\"") && page.contains("name=\"captcha\""), page);

		// The right password alone is now refused because the captcha is missing.
		HttpResponse<String> noCaptcha = post(LOGIN_SERVLET, Map.of("username", "admin", "password", "enhydra"));
		assertTrue(noCaptcha.body().contains("\"incorrectCaptcha\":true"), noCaptcha.body());

		// The image is fetched with client.send because its body is bytes; the test then expects a
		// captcha text stored under the id login1.
		HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/captcha/login1")).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/jpeg", image.headers().firstValue("Content-Type").orElse(""));
		// the text a person reads from the image
		Field captchas = CaptchaService.class.getDeclaredField("captchas");
		// The captchas field is private, so it is opened by reflection on the Spring bean; the map
		// is keyed by captcha id.
		captchas.setAccessible(true);
		String text = ((Map<?, ?>) captchas.get(SpringContext.getBean(CaptchaService.class))).get("login1").toString();
		HttpResponse<String> login = post(LOGIN_SERVLET, Map.of("username", "admin", "password", "enhydra", "captchaId", "login1", "captcha", text));
		assertTrue(login.body().contains("\"success\":true"), login.body());
	}

	private static String formAction(String page) {
		// Captures the action attribute of the form with id loginForm; id, method and action must
		// appear in exactly this order.
		Matcher action = Pattern.compile("id=\"loginForm\" method=\"post\" action=\"([^\"]*)\"").matcher(page);
		assertTrue(action.find(), page);
		return action.group(1);
	}

	private static void setAutoLogin(String value) throws Exception {
		// Updates the existing parameter row in place; if the row is missing, nothing changes.
		try (Connection db = db(); PreparedStatement update = db.prepareStatement(
				"update pm_systemparameters set parametervalue = ? where parameterkey = 'AUTO_LOGIN'")) {
			update.setString(1, value);
			update.executeUpdate();
		}
	}
}
