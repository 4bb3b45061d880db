/*
 * Drives the system-message endpoints and checks their effects directly in the database through a
 * one-value query helper. The first test adds a message containing a script, checks that the
 * stored text keeps the bold markup but no script, then disables it, marks it read and deletes it.
 * The second test checks that an unknown id answers 404 for delete, patch and read, and that the
 * sanitize endpoint strips an event-handler attribute.
 */
package com.valdador.pwfl.web.controller.api.administration.systemMessages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * System messages: added, listed, switched off, read by a user, deleted; the text is cleaned of scripts.
 */
class SystemMessagesTest extends WebAppTestBase {

	@Test
	void messageIsAddedReadSwitchedOffAndDeleted() throws Exception {
		login("admin", "enhydra");
		// The nanoTime suffix makes the text unique, so the LIKE query below matches only this
		// message.
		String text = "adm-test-message " + System.nanoTime();
		long now = System.currentTimeMillis();
		// The message is valid from now until one hour later (3 600 000 ms), and the script tag is
		// there to be removed.
		HttpResponse<String> added = postJson("/api/systemMessage", "{\"message\":\"<b>" + text + "</b><script>alert(1)</script>\","
				+ "\"startDate\":" + now + ",\"finishDate\":" + (now + 3600_000) + ",\"enabled\":true,\"afterLogin\":true}");
		assertEquals(200, added.statusCode(), added.body());
		String id = one("select id from pm_system_messages where message like ?", "%" + text + "%");
		// The id comes back as text from the helper, so it is converted to a Long to match the
		// numeric column.
		String stored = one("select message from pm_system_messages where id = ?", Long.valueOf(id));
		assertTrue(stored.contains("<b>" + text + "</b>") && !stored.contains("script"), stored);
		assertTrue(get("/api/systemMessage?start=0&limit=1000").body().contains(text));

		assertEquals(200, send("PATCH", "/api/systemMessage/" + id + "?enabled=false").statusCode());
		// The flag is read through getString, so false is expected as the text "f".
		assertEquals("f", one("select enabled from pm_system_messages where id = ?", Long.valueOf(id)));

		assertEquals(200, post("/api/systemMessage/" + id + "/read", Map.of()).statusCode());
		// Reading a message writes a history row naming the user who read it.
		assertEquals("admin", one("select username from pm_system_message_read_history where message_id = ?", Long.valueOf(id)));

		assertEquals(200, send("DELETE", "/api/systemMessage/" + id).statusCode());
		// After the delete the query finds no row, and the helper returns null.
		assertNull(one("select id from pm_system_messages where id = ?", Long.valueOf(id)));
	}

	@Test
	void unknownMessageIsNotFound() throws Exception {
		login("admin", "enhydra");
		// The test expects no message to have this id; the delete answers 404 with a JSON body
		// whose success is false.
		HttpResponse<String> deleted = send("DELETE", "/api/systemMessage/987654321");
		assertEquals(404, deleted.statusCode());
		assertTrue(deleted.body().contains("\"success\":false"), deleted.body());
		assertEquals(404, send("PATCH", "/api/systemMessage/987654321?enabled=true").statusCode());
		assertEquals(404, post("/api/systemMessage/987654321/read", Map.of()).statusCode());
		// The sanitize endpoint takes raw HTML as the request body and answers with the cleaned
		// HTML.
		String clean = postJson("/api/systemMessage/sanitize", "<i>ok</i><img src=x onerror=alert(1)>").body();
		assertTrue(clean.contains("<i>ok</i>") && !clean.contains("onerror"), clean);
		assertFalse(clean.contains("alert"), clean);
	}

	/**
	 * Sends a request with no body for PATCH and DELETE, where the flag travels in the query
	 * string.
	 */
	private HttpResponse<String> send(String method, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method, HttpRequest.BodyPublishers.noBody())
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Runs a query with exactly one parameter and returns the first column of the first row as
	 * text, or null when no row matches; any further rows are ignored.
	 */
	private static String one(String sql, Object value) throws Exception {
		try (Connection db = db(); PreparedStatement query = db.prepareStatement(sql)) {
			query.setObject(1, value);
			try (ResultSet rows = query.executeQuery()) {
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}
}
