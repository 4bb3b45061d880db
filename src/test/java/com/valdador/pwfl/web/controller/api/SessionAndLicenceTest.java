/*
 * Drives the session endpoints through this test's logged-in client, using the status of Login.do
 * as the sign of a live session: 302 while logged in and 200 once the session has ended. For the
 * idle case it reaches into the server's session registry by reflection and moves the last
 * heartbeat back in time, so no real wait is needed. The licence checks expect refusals, because
 * the program runs without a licence.
 */
package com.valdador.pwfl.web.controller.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.SessionManager;
import com.valdador.pwfl.test.WebAppTestBase;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/**
 * Logout, heartbeat and idle logout, mobile API version and mobile licence, licence
 * file preview. The program runs unlicensed: the mobile licence is refused and no licence file is made.
 */
class SessionAndLicenceTest extends WebAppTestBase {

	/**
	 * The session attribute name under which the heartbeat controller keeps the time of the last
	 * active heartbeat; the test writes it directly.
	 */
	private static final String LAST_HEARTBEAT = HeartbeatController.class.getName() + ".LAST";

	@Test
	void logoutEndsTheSession() throws Exception {
		login("admin", "enhydra");
		// Login.do redirects a logged-in user away; after logout it shows the login page again
		// with 200.
		assertEquals(302, get("/Login.do").statusCode());
		HttpResponse<String> logout = get("/Logout.do");
		assertEquals(200, logout.statusCode());
		assertEquals(200, get("/Login.do").statusCode());
	}

	@Test
	void heartbeatKeepsAnActiveSessionAndEndsAnIdleOne() throws Exception {
		login("admin", "enhydra");
		assertEquals(204, get("/api/heartbeat?status=ACTIVE").statusCode());
		// An idle heartbeat right after an active one keeps the session, because the last activity
		// is recent.
		assertEquals(204, get("/api/heartbeat?status=IDLE").statusCode());
		assertEquals(302, get("/Login.do").statusCode());

		// the last active heartbeat lies a whole session timeout back
		HttpSession session = currentSession();
		// getMaxInactiveInterval is in seconds. With 1800 it gives 1801 * 1000 ms back, one second
		// beyond the timeout, so the next idle heartbeat ends the session and answers 401.
		session.setAttribute(LAST_HEARTBEAT, System.currentTimeMillis() - (session.getMaxInactiveInterval() + 1) * 1000L);
		assertEquals(401, get("/api/heartbeat?status=IDLE").statusCode());
		assertEquals(200, get("/Login.do").statusCode());
	}

	@Test
	void mobileApiAnswersItsVersionAndRefusesWithoutAMobileLicence() throws Exception {
		assertEquals("{\"version\":2}", get("/api/mobile/version").body());
		// 406 is the answer when no mobile licence is present.
		assertEquals(406, get("/api/mobile/license").statusCode());
	}

	@Test
	void licencePreviewReportsAnInvalidFileAsDamaged() throws Exception {
		String upload = "/com.valdador.pwfl.servlet.LicensePreview.customServlet";
		// without a logged-in user nothing is read
		assertEquals("", postFile(upload, "licence.lic", "data=abc").body());

		login("admin", "enhydra");
		String answer = postFile(upload, "licence.lic", "data=not-a-licence\npublicKey=nokey\n").body();
		assertTrue(answer.contains("\"badfile\":true") && answer.contains("The licence file is damaged")
				&& answer.contains("licence.lic"), answer);
	}

	private HttpResponse<String> postFile(String path, String fileName, String content) throws Exception {
		// The nanoTime suffix makes it unlikely that the boundary appears inside the file content.
		String boundary = "----pwfl" + System.nanoTime();
		// A single part named "file", with CRLF line ends; the closing boundary ends with "--".
		String body = "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n"
				+ content + "\r\n--" + boundary + "--\r\n";
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** The administrator's session of this test's client, among the logged-in sessions the program keeps. */
	@SuppressWarnings("unchecked")
	private HttpSession currentSession() throws Exception {
		// The session id comes from the JSESSIONID cookie that this client's CookieManager holds.
		String id = ((CookieManager) client.cookieHandler().orElseThrow()).getCookieStore().getCookies().stream()
				.filter(cookie -> cookie.getName().equals("JSESSIONID")).map(HttpCookie::getValue).findFirst().orElseThrow();
		// SessionManager keeps its logged-in sessions in a private static map keyed by user name.
		// The test reads it by reflection, and get(null) is used because the field is static.
		Field field = SessionManager.class.getDeclaredField("sessions");
		field.setAccessible(true);
		Map<String, Set<HttpSession>> sessions = (Map<String, Set<HttpSession>>) field.get(null);
		// The match is by prefix, so a cookie value that carries more after the session id still
		// finds its session.
		return sessions.get("admin").stream().filter(session -> id.startsWith(session.getId())).findFirst().orElseThrow();
	}
}
