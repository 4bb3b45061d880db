/*
 * Checks the dashboard endpoints after logging in as administrator before each test. Every test
 * creates a dashboard with a name made unique by System.nanoTime, through a helper that returns
 * the new id. The tests cover listing a user's own dashboards and refusing a duplicate name. They
 * also check the mapped dashboard with its default introduction gadget, and adding gadgets and
 * saving their properties. Finally, they check that an invalid property value stores nothing, and
 * that a gadget's page is rendered as a full HTML document.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Dashboards, dashboard to gadget mapping, gadget definitions and properties, dashboard
 * gadget bodies.
 */
class DashboardsTest extends WebAppTestBase {

	/**
	 * Key of the gadget that a newly created dashboard holds as its first gadget.
	 */
	private static final String INTRODUCTION = "com.valdador.plugin-dashboard:introduction-gadget";

	private final ObjectMapper json = new ObjectMapper();

	@BeforeEach
	void logIn() throws Exception {
		login("admin", "enhydra");
	}

	@Test
	void dashboardIsCreatedAndFoundAmongTheUsersOwn() throws Exception {
		String name = "Board " + System.nanoTime();
		String id = create(name);

		JsonNode created = json.readTree(get("/api/dashboards/query?type=created").body());
		assertTrue(created.toString().contains(name), created.toString());

		// A second dashboard with the same name is refused with 400, and the first one can still
		// be read by its id.
		HttpResponse<String> duplicate = post("/api/dashboards", Map.of("name", name, "description", "again"));
		assertEquals(400, duplicate.statusCode());
		assertEquals(id, json.readTree(get("/api/dashboards/" + id).body()).get("id").asText());
	}

	@Test
	void dashboardIsMappedWithItsGadgets() throws Exception {
		String name = "Mapped " + System.nanoTime();
		String id = create(name);

		JsonNode dashboard = json.readTree(get("/api/dashboards/" + id).body());
		// A new dashboard is of type USER, owned by the logged-in user, and its introduction
		// gadget has width 4.
		assertEquals("USER", dashboard.get("type").asText());
		assertEquals(name, dashboard.get("name").asText());
		assertEquals("admin", dashboard.get("owner").get("userName").asText());
		JsonNode gadget = dashboard.get("gadgets").get(0);
		assertEquals(INTRODUCTION, gadget.get("key").asText());
		assertEquals(4, gadget.get("width").asInt());
	}

	@Test
	void gadgetDefinitionsAreListedAndPropertiesSaved() throws Exception {
		// Gadget definitions are listed under "records" and include the most-used gadget added
		// below.
		JsonNode definitions = json.readTree(get("/api/gadgets/definitions").body()).get("records");
		assertTrue(definitions.toString().contains("com.valdador.plugin-dashboard:most-used-gadget"), definitions.toString());

		String id = create("Props " + System.nanoTime());
		String gadget = json.readTree(post("/api/dashboards/" + id + "/gadgets",
				Map.of("gadget", "com.valdador.plugin-dashboard:most-used-gadget")).body()).get("id").asText();

		// Properties are posted as form fields, so the saved limit comes back as the text "3".
		HttpResponse<String> saved = post("/api/dashboard/" + id + "/gadgets/" + gadget + "/properties", Map.of("limit", "3"));
		assertEquals(200, saved.statusCode());
		assertTrue(json.readTree(saved.body()).get("success").asBoolean(), saved.body());
		assertEquals("3", gadgetOf(id, gadget).get("properties").get("limit").asText());
	}

	@Test
	void invalidPropertyValueIsReportedAndNothingIsStored() throws Exception {
		String id = create("Invalid " + System.nanoTime());
		String gadget = json.readTree(post("/api/dashboards/" + id + "/gadgets",
				Map.of("gadget", "com.valdador.plugin-dashboard:tile-gadget")).body()).get("id").asText();

		// "counted" gets the invalid value "maybe", while "name" is valid. The error is keyed by
		// the property name.
		JsonNode errors = json.readTree(post("/api/dashboard/" + id + "/gadgets/" + gadget + "/properties",
				Map.of("counted", "maybe", "name", "Tasks tile")).body());
		assertFalse(errors.get("success").asBoolean());
		assertTrue(errors.get("errors").has("counted"), errors.toString());
		// "name" is also absent or null afterwards, so the one valid value in the failed request
		// was not stored either.
		assertTrue(gadgetOf(id, gadget).get("properties").path("name").isNull()
				|| gadgetOf(id, gadget).get("properties").path("name").isMissingNode(), gadgetOf(id, gadget).toString());
	}

	@Test
	void gadgetBodyShowsTheGadgetsPage() throws Exception {
		String id = create("Body " + System.nanoTime());
		String gadget = json.readTree(get("/api/dashboards/" + id).body()).get("gadgets").get(0).get("id").asText();

		// The page is rendered for the dashboard's first gadget; data-owner="true" follows from
		// the administrator owning the dashboard.
		HttpResponse<String> body = get("/Gadgets.do?gadget=" + gadget + "&url=GadgetsIntroduction.do");
		assertEquals(200, body.statusCode());
		assertTrue(body.body().contains("gadget-introduction") && body.body().contains("data-owner=\"true\""), body.body());
		assertTrue(body.body().trim().endsWith("</html>"), body.body());
	}

	/**
	 * Creating a dashboard answers with success and puts the new id in the "message" field.
	 */
	private String create(String name) throws Exception {
		JsonNode created = json.readTree(post("/api/dashboards", Map.of("name", name, "description", "for tests")).body());
		assertTrue(created.get("success").asBoolean(), created.toString());
		return created.get("message").asText();
	}

	/**
	 * Searches the dashboard's gadgets by id and throws an AssertionError, failing the test, when
	 * none matches.
	 */
	private JsonNode gadgetOf(String dashboard, String gadget) throws Exception {
		for (JsonNode node : json.readTree(get("/api/dashboards/" + dashboard).body()).get("gadgets")) {
			if (node.get("id").asText().equals(gadget)) {
				return node;
			}
		}
		throw new AssertionError("No gadget " + gadget);
	}
}
