/*
 * Inserts two audits straight into pm_audits with hand-written parameter strings, then creates an
 * AuditParamRemover task for removeParamsByName with a unique parameter name. The task is run at
 * once through the invoke endpoint and awaited, then both rows are read back: the first has lost
 * only the name=value entry, the second, where the name appears only as a value, is unchanged. The
 * task is removed at the end.
 */
package com.valdador.pwfl.audit.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The scheduled task that strips a named parameter from the stored audits, run at once through the scheduled
 * tasks API: the named entry goes, the others and a mere mention of the name as a value stay.
 */
class AuditParamRemoverTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();

	@Test
	void taskStripsTheNamedParameterFromStoredAudits() throws Exception {
		login("admin", "enhydra");
		// nanoTime makes the name unique, so no other stored audit carries it.
		String name = "audSecret" + System.nanoTime();
		// Entries are name=value, each ended by @AUDIT_PARAM@; the named one sits between two
		// others.
		long stripped = auditWithParams("kept=1@AUDIT_PARAM@" + name + "=abc@AUDIT_PARAM@last=2@AUDIT_PARAM@");
		long mentioned = auditWithParams("other=" + name + "@AUDIT_PARAM@");
		String taskName = "aud-test-" + name;
		// firstRun lies far ahead so the scheduler does not start it on its own; params passes the
		// name as the single String argument of removeParamsByName.
		assertTrue(json.readTree(post("/api/scheduledtasks/new", Map.of("name", taskName, "description", "test",
				"className", AuditParamRemover.class.getName(), "method", "removeParamsByName",
				"firstRun", "2099-01-01 00:00:00", "active", "on", "saveHistory", "on",
				"params", "[{\"position\":0,\"type\":\"java.lang.String\",\"value\":\"" + name + "\"}]")).body())
				.get("success").asBoolean());
		// max(id) gives one value even if several tasks share the name.
		String id = one("select max(id) from pm_scheduled_tasks where name = ?", taskName);

		JsonNode run = json.readTree(post("/api/scheduledtasks/invoke", Map.of("action", "execute", "id", id)).body());
		assertTrue(run.get("success").asBoolean(), run.toString());
		// The rows are read right after this, so the check relies on awaitcompletion returning
		// only once the run has ended.
		post("/api/scheduledtasks/invoke", Map.of("action", "awaitcompletion", "id", id));

		assertEquals("kept=1@AUDIT_PARAM@last=2@AUDIT_PARAM@", one("select auditParams from pm_audits where id = ?", stripped));
		assertEquals("other=" + name + "@AUDIT_PARAM@", one("select auditParams from pm_audits where id = ?", mentioned));
		// Removes the task so it does not stay in the schedule.
		post("/api/scheduledtasks/invoke", Map.of("action", "remove", "id", id));
	}

	/**
	 * Inserts one successful AUDIT_LOG_IN with zero duration; returning id hands the new id back
	 * through executeQuery.
	 */
	private static long auditWithParams(String params) throws Exception {
		try (Connection db = db(); PreparedStatement insert = db.prepareStatement("insert into pm_audits (id, userId, ipAddress,"
				+ " threadId, auditType, auditStarted, auditStopped, auditDuration, auditSuccess, auditParams, auditCategory)"
				+ " values (nextval('pm_audits_id_seq'), 'admin', '127.0.0.1', 't', 'AUDIT_LOG_IN', ?, ?, 0, true, ?, 'AUDIT_LOGGING')"
				+ " returning id")) {
			insert.setLong(1, System.currentTimeMillis());
			insert.setLong(2, System.currentTimeMillis());
			insert.setString(3, params);
			try (ResultSet rows = insert.executeQuery()) {
				rows.next();
				return rows.getLong(1);
			}
		}
	}

	/**
	 * First column of the first row as a string, or null when no row matches.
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
