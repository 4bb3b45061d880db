/*
 * Sends requests through the chained filters, mostly to the ELASTIC feature-flag endpoint. The
 * tests check which parameters the URL security filter refuses with 400, how the JSONP filter
 * wraps bodies and errors when a callback is given, and that both database setup endpoints answer
 * 500 here.
 */
package com.valdador.pwfl.web.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The request filters as web.xml chains them: URL security, JSONP wrapping and the first-run
 * database setup.
 */
class RequestFiltersTest extends WebAppTestBase {

	@Test
	void urlSecurityRefusesExpressionsAndForeignRedirects() throws Exception {
		// q carries the URL-encoded text ${x}. The filter refuses it with 400 and the body "Access
		// Denied ".
		HttpResponse<String> expression = get("/api/experimental/features/flag/ELASTIC?q=%24%7Bx%7D");
		assertEquals(400, expression.statusCode());
		assertEquals("Access Denied ", expression.body());
		assertEquals(400, get("/api/experimental/features/flag/ELASTIC?redirect=http://evil.example/x").statusCode());
		assertEquals(400, get("/api/experimental/features/flag/ELASTIC?redirectUrl=/a'b").statusCode());
		assertEquals(200, get("/api/experimental/features/flag/ELASTIC?redirect=http://127.0.0.1/ok").statusCode());
		// the whitelist lets a password with "${" through to the login page only
		assertNotEquals(400, post("/Login.do", java.util.Map.of("password", "${x}")).statusCode());
		// The same value under username gets 400, because the whitelist covers only the password.
		assertEquals(400, post("/Login.do", java.util.Map.of("username", "${x}")).statusCode());
	}

	@Test
	void jsonpWrapsApiResponsesAndErrors() throws Exception {
		HttpResponse<String> wrapped = get("/api/experimental/features/flag/ELASTIC?callback=cb");
		// A plain callback name wraps the body as cb(false); and the content type becomes
		// text/javascript.
		assertEquals("cb(false);", wrapped.body());
		assertTrue(wrapped.headers().firstValue("Content-Type").orElse("").startsWith("text/javascript"));
		// alert(1) is not accepted as a callback name, so the body comes back unwrapped.
		assertEquals("false", get("/api/experimental/features/flag/ELASTIC?callback=alert(1)").body());
		HttpResponse<String> error = get("/api/no/such/path?callback=cb");
		// An unknown path still answers 200 under JSONP, with status 404 carried inside the
		// wrapped JSON.
		assertEquals(200, error.statusCode());
		assertTrue(error.body().startsWith("cb({") && error.body().contains("\"status\":404"), error.body());
	}

	@Test
	void databaseSetupIsRefusedWithoutEmbeddedDatabase() throws Exception {
		assertEquals(500, postJson("/api/init/database/embedded", "").statusCode());
		assertEquals(500, postJson("/api/init/database/standalone", "{}").statusCode());
	}
}
