package com.valdador.pwfl.web.controller.api.dashboards;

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
 * Dashboard and gadget load audit: the page reports when it loaded a dashboard or a gadget, and each report
 * leaves a successful audit of the user with the dashboard's and gadget's names.
 */
class DashboardAuditTest extends WebAppTestBase {

	private static final String STARTED = "2026-01-02T03:04:05.678+0100";
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void dashboardAndGadgetLoadsAreAudited() throws Exception {
		login("admin", "enhydra");
		String name = "aud-board-" + System.nanoTime();
		JsonNode created = json.readTree(post("/api/dashboards", Map.of("name", name, "description", "audit test")).body());
		assertTrue(created.get("success").asBoolean(), created.toString());
		String id = created.get("message").asText();

		assertEquals(200, post("/api/dashboard/audit", Map.of("dashboardId", id, "started", STARTED)).statusCode());
		String params = auditParams("dashboard.audit.dashboardloaded");
		assertTrue(params.contains(name) && params.contains("dashboard.audit.numberofgadgets"), params);

		JsonNode gadget = json.readTree(get("/api/dashboards/" + id).body()).get("gadgets").get(0);
		assertEquals(200, post("/api/gadget/audit", Map.of("gadgetId", gadget.get("id").asText(), "started", STARTED))
				.statusCode());
		params = auditParams("gadget.audit.gadgetloading");
		assertTrue(params.contains("gadget.audit.gadgetname") && params.contains(name), params);
	}

	/** The parameters of the newest audit of the type, which must be admin's, successful and started when reported. */
	private static String auditParams(String type) throws Exception {
		try (Connection db = db(); PreparedStatement query = db.prepareStatement("select userId, auditSuccess, auditStarted,"
				+ " auditParams from pm_audits where auditType = ? order by id desc limit 1")) {
			query.setString(1, type);
			try (ResultSet rows = query.executeQuery()) {
				assertTrue(rows.next(), "no audit " + type);
				assertEquals("admin", rows.getString(1));
				assertTrue(rows.getBoolean(2));
				assertEquals(1767319445678L, rows.getLong(3));
				return rows.getString(4);
			}
		}
	}
}
