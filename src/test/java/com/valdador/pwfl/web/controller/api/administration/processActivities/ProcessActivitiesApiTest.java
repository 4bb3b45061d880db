/*
 * Loads a new copy of the order XPDL package under a unique id, then checks the process-activities
 * endpoints against the process it defines. A page of one activity, sorted by activityId
 * descending, still reports a total of 2. That shows the total counts all activities of the
 * process, not only those on the page. Panel settings are read before and after a save, which
 * shows the defaults and that saved values replace them.
 */
package com.valdador.pwfl.web.controller.api.administration.processActivities;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The activities of a process definition (sorted, paged, exported) and their panel settings, which default to
 * all panels shown and come back as saved.
 */
class ProcessActivitiesApiTest extends WebAppTestBase {

	@Test
	void activitiesAreListedExportedAndTheirPanelsSet() throws Exception {
		login("admin", "enhydra");
		// A unique package id keeps repeated runs from clashing with earlier loads; the process id
		// is derived from it by appending "_process".
		String packageId = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", packageId + ".xpdl"));
		String processId = packageId + "_process";
		ObjectMapper json = new ObjectMapper();

		JsonNode page = json.readTree(get("/api/processActivities?processDefId=" + processId
				+ "&orderBy=activityId&orderDirection=DESC&start=0&limit=1").body());
		assertEquals(2, page.get("total").asInt());
		// With descending order, "register" sorts before "approve", so it is the only row on the
		// single-row page.
		assertEquals("register", page.get("data").get(0).get("activityId").asText());
		assertTrue(get("/api/processActivities/export/csv?processDefId=" + processId).body().contains("Approve order"));

		String settings = "/api/processActivities/settings?processDefId=" + processId + "&activityId=approve";
		JsonNode defaults = json.readTree(get(settings).body());
		// These defaults hold before any save: the task-tab settings are hidden and the map panel
		// is shown.
		assertEquals(false, defaults.get("taskTabSettingsVisability").asBoolean());
		assertEquals(true, defaults.get("showMapPanel").asBoolean());
		// All six flags are sent, so the read that follows checks stored values rather than
		// defaults.
		assertEquals(200, postJson(settings, "{\"taskTabSettingsVisability\":true,\"showDocumentsPanel\":false,\"showInfoPanel\":true,"
				+ "\"showDescriptionPanel\":true,\"showHistoryPanel\":true,\"showMapPanel\":false}").statusCode());
		JsonNode saved = json.readTree(get(settings).body());
		assertEquals(true, saved.get("taskTabSettingsVisability").asBoolean());
		assertEquals(false, saved.get("showMapPanel").asBoolean());
		assertEquals(false, saved.get("showDocumentsPanel").asBoolean());
	}
}
