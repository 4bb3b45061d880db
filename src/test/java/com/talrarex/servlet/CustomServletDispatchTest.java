package com.talrarex.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * *.customServlet runs the named servlet class's doGet/doPost; an unknown class, or one that is no servlet, ends in a
 * server error.
 */
class CustomServletDispatchTest extends WebAppTestBase {

	@Test
	void namedServletClassAnswersAndUnknownOneDoesNot() throws Exception {
		HttpResponse<String> known = get(LOGIN_SERVLET);
		assertEquals(200, known.statusCode());
		assertTrue(known.body().contains("\"success\":false"), known.body());

		HttpResponse<String> unknown = get("/NoSuchServlet.customServlet");
		assertEquals(500, unknown.statusCode());

		HttpResponse<String> notAServlet = get("/" + PlainHandler.class.getName() + ".customServlet");
		assertEquals(500, notAServlet.statusCode());
		assertFalse(notAServlet.body().contains("ran"), notAServlet.body());
	}
}
