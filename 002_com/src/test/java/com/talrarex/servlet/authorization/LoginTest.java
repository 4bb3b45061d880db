package com.talrarex.servlet.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * P3-01 login page and P4-11 login servlet: the first administrator logs in with the form the login page posts.
 */
class LoginTest extends WebAppTestBase {

	@Test
	void administratorLogsInThroughTheLoginPage() throws Exception {
		HttpResponse<String> page = get("/Login.do");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("UserAuthorizationServlet.customServlet"), page.body());

		HttpResponse<String> wrong = post(LOGIN_SERVLET, Map.of("username", "admin", "password", "wrong"));
		assertTrue(wrong.body().contains("\"success\":false"), wrong.body());

		HttpResponse<String> login = post(LOGIN_SERVLET, Map.of("username", "admin", "password", "enhydra"));
		assertTrue(login.body().contains("\"success\":true"), login.body());
		// a logged-in user is sent on from the login page
		HttpResponse<String> again = get("/Login.do");
		assertEquals(302, again.statusCode());
	}
}
