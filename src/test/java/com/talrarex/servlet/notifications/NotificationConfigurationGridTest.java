/*
 * Exercises the grid servlet's read, update and destroy actions through form posts, on a process
 * id made unique with System.nanoTime so that earlier runs get in the way of nothing. read posts
 * xaction=read, adds type only when one is given, and returns the records array of the JSON
 * answer. The update's audit is also checked directly in pm_audits.
 */
package com.talrarex.servlet.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Mail-notification configuration grid: a process gets its empty configurations (one per language), one is
 * updated (audited with the old and new texts) and read back, and one is deleted (the read offers it again, not
 * stored); updating a configuration that was never made is refused.
 */
class NotificationConfigurationGridTest extends WebAppTestBase {

	private static final String GRID = "/com.talrarex.servlet.notifications.NotificationConfigurationGridServlet.customServlet";
	/**
	 * Parses every answer; records are then changed as ObjectNode and posted back as their JSON
	 * text.
	 */
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void configurationsAreCreatedUpdatedAndDeleted() throws Exception {
		login("admin", "enhydra");
		String process = "aud_grid_" + System.nanoTime();
		JsonNode empty = read(process, "empty");
		assertEquals(2, empty.size(), empty.toString());
		ObjectNode english = null;
		for (JsonNode each : empty) {
			// If no entry has lang en, english stays null and the put below fails with a
			// NullPointerException.
			if ("en".equals(each.get("lang").asText())) {
				english = (ObjectNode) each;
			}
		}
		// Only processEnd and enabled change; every other field of the record is posted back as it
		// was read.
		english.put("processEnd", "Process ended").put("enabled", true);
		JsonNode saved = json.readTree(post(GRID, Map.of("xaction", "update", "records", english.toString())).body());
		assertTrue(saved.get("success").asBoolean(), saved.toString());

		try (Connection db = db(); PreparedStatement query = db.prepareStatement("select auditParams from pm_audits"
				+ " where auditType = 'AUDIT_EDIT_USER_NOTIFICATIONS' and auditParams like ? and auditSuccess")) {
			query.setString(1, "%" + process + "%");
			try (ResultSet rows = query.executeQuery()) {
				assertTrue(rows.next(), "the update left no audit");
				// The old and new texts are joined by " > ", so the new text follows it.
				assertTrue(rows.getString(1).contains(" > Process ended"), rows.getString(1));
			}
		}

		JsonNode stored = read(process, null);
		assertEquals(2, stored.size(), stored.toString());
		assertEquals("Process ended", stored.get(0).get("processEnd").asText(), stored.toString());
		assertTrue(stored.get(0).get("enabled").asBoolean());

		// destroy takes the stored configuration's id as its records value.
		assertEquals(200, post(GRID, Map.of("xaction", "destroy", "records", english.get("id").asText())).statusCode());
		// the deleted language is offered again, as a configuration not stored yet
		JsonNode left = read(process, null);
		assertEquals("en", left.get(1).get("lang").asText(), left.toString());
		assertTrue(left.get(1).path("id").isMissingNode() && left.get(0).has("id"), left.toString());
	}

	@Test
	void updateOfAnUnknownConfigurationIsRefused() throws Exception {
		login("admin", "enhydra");
		// This process id was never stored, so there is no configuration to update, and the
		// servlet answers 500.
		String record = "{\"processDefId\":\"aud_grid_none_" + System.nanoTime() + "\",\"lang\":\"en\",\"processEnd\":\"x\"}";
		assertEquals(500, post(GRID, Map.of("xaction", "update", "records", record)).statusCode());
	}

	private JsonNode read(String process, String type) throws Exception {
		// Map.of rejects null values, so type is added only when it is given.
		Map<String, String> form = type == null ? Map.of("xaction", "read", "processId", process)
				: Map.of("xaction", "read", "processId", process, "type", type);
		return json.readTree(post(GRID, form).body()).get("records");
	}
}
