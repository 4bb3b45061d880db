/*
 * As admin, sets a logger's level through PATCH, checks that the listing shows the logger at that
 * level, then deletes the setting and checks that the logger is no longer listed.
 */
package com.valdador.pwfl.web.controller.api.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The administrator lists logger levels, changes one and resets it.
 */
class LoggerLevelsTest extends WebAppTestBase {

	@Test
	void administratorChangesAndResetsALoggerLevel() throws Exception {
		login("admin", "enhydra");
		String logger = "com.valdador.pwfl.test.level";
		// The level is passed as a query parameter, not in a body.
		assertEquals(200, send("PATCH", "/api/loggers/configs/" + logger + "?level=DEBUG").statusCode());
		assertTrue(get("/api/loggers/configs").body().contains("{\"name\":\"" + logger + "\",\"level\":\"DEBUG\"}"));
		assertEquals(200, send("DELETE", "/api/loggers/configs/" + logger).statusCode());
		// After the DELETE, the name disappears from the listing.
		assertTrue(!get("/api/loggers/configs").body().contains(logger));
	}

	/**
	 * Sends any HTTP method with an empty body, because the shared helpers only issue GET and
	 * POST.
	 */
	private HttpResponse<String> send(String method, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
