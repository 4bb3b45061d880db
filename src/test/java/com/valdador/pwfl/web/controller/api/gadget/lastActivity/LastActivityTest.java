/*
 * Writes audit rows straight into pm_audits, one per filtering case, and checks that the
 * last-activity API puts the one qualifying row first, named by its type and dated by its start
 * time.
 */
package com.valdador.pwfl.web.controller.api.gadget.lastActivity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

/**
 * Last-activity gadget: the user's recent successful audits, newest first, named by type, without sign-in and
 * dashboard-load audits, failures or other users' audits.
 */
class LastActivityTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();

	@Test
	void listsTheUsersRecentSuccessfulActivity() throws Exception {
		login("admin", "enhydra");
		// The rows start 1 ms apart, so each later row is newer than the delete row. Even so, the
		// delete row must come first, because every newer row is a sign-in, a dashboard load, a
		// failure or another user's. Rows from earlier runs may also be present, so only the first
		// entry is checked.
		long now = System.currentTimeMillis();
		insertAudit("admin", "AUDIT_DELETE_OAUTH2_CLIENT", true, now);
		insertAudit("admin", "AUDIT_LOG_IN", true, now + 1);
		insertAudit("admin", "dashboard.audit.dashboardloaded", true, now + 2);
		insertAudit("admin", "AUDIT_ADD_OAUTH2_CLIENT", false, now + 3);
		insertAudit("someone-else", "AUDIT_UPDATE_OAUTH2_CLIENT", true, now + 4);

		JsonNode activity = json.readTree(get("/api/lastActivity/audits").body());
		assertTrue(activity.size() >= 1, activity.toString());
		assertTrue(activity.get(0).get("name").asText().startsWith("Delete OAuth2 client"), activity.get(0).toString());
		assertEquals(now, activity.get(0).get("date").asLong());
	}

	/**
	 * Each row gets its id from the sequence and uses started as both its start and stop time,
	 * with a duration of 0.
	 */
	private static void insertAudit(String user, String type, boolean success, long started) throws Exception {
		try (Connection db = db(); PreparedStatement insert = db.prepareStatement("insert into pm_audits (id, userId, ipAddress,"
				+ " threadId, auditType, auditStarted, auditStopped, auditDuration, auditSuccess, auditParams, auditCategory)"
				+ " values (nextval('pm_audits_id_seq'), ?, '127.0.0.1', 't', ?, ?, ?, 0, ?, '', 'AUDIT_LOGGING')")) {
			insert.setString(1, user);
			insert.setString(2, type);
			insert.setLong(3, started);
			insert.setLong(4, started);
			insert.setBoolean(5, success);
			insert.executeUpdate();
		}
	}
}
