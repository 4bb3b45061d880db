/*
 * Each test logs in as admin first. createSetWithTasks makes a favourites set through the JSON
 * REST API, adds one counted "tasks" element and returns the set id. The tests then read that
 * element back through the REST listing, the favourites gadget and a tile gadget placed on a new
 * dashboard.
 */
package com.valdador.pwfl.web.controller.api.favourites;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Favourite sets and elements, favourites and tile gadgets.
 */
class FavouritesTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();

	@BeforeEach
	void logIn() throws Exception {
		login("admin", "enhydra");
	}

	@Test
	void setIsCreatedAndGetsAnElement() throws Exception {
		// The nanoTime suffix keeps set names distinct across tests and runs.
		String set = createSetWithTasks("Set " + System.nanoTime());

		JsonNode favourites = json.readTree(get("/api/favourites/rest/sets/" + set + "/favourites").body());
		// The new set holds only the element createSetWithTasks added, so exactly one favourite is
		// expected.
		assertEquals(1, favourites.size(), favourites.toString());
		assertEquals("tasks", favourites.get(0).get("type").asText());
		assertTrue(get("/api/favourites/rest/sets").body().contains(set));

		JsonNode definitions = json.readTree(get("/api/favourites/rest/definitions").body());
		assertTrue(definitions.toString().contains("\"tasks\""), definitions.toString());
	}

	@Test
	void favouritesAndTileGadgetsRenderTheirElements() throws Exception {
		String set = createSetWithTasks("Gadget set " + System.nanoTime());
		// The set is new, so the first row in the gadget is the tasks element added to it.
		JsonNode gadget = json.readTree(get("/api/favourites/gadget/favourites?favouritesSetId=" + set).body());
		JsonNode row = gadget.get("favourites").get(0);
		assertEquals("tasks", row.get("favouritesElementDto").get("type").asText());
		assertTrue(row.get("action").asText().contains("ShowWorkListAction.do"), row.toString());
		String element = row.get("favouritesElementDto").get("id").asText();
		// The count endpoint is addressed by the element id taken from that row.
		assertEquals(200, get("/api/favourites/gadget/favourites/count?favouriteElementId=" + element).statusCode());

		JsonNode board = json.readTree(post("/api/dashboards", Map.of("name", "Tiles " + System.nanoTime(), "description", "-")).body());
		// The create response returns the new dashboard's id in its "message" field.
		String dashboard = board.get("message").asText();
		String tile = json.readTree(post("/api/dashboards/" + dashboard + "/gadgets",
				Map.of("gadget", "com.valdador.plugin-dashboard:tile-gadget")).body()).get("id").asText();
		// These properties make the tile a counted "tasks" element, like the one in the set, but
		// they are sent as form strings.
		post("/api/dashboard/" + dashboard + "/gadgets/" + tile + "/properties", Map.of("type", "tasks", "counted", "true"));

		HttpResponse<String> response = get("/api/favourites/gadget/tile?id=" + tile);
		assertEquals(200, response.statusCode(), response.body());
		JsonNode dto = json.readTree(response.body());
		assertEquals("tasks", dto.get("type").asText());
		assertTrue(dto.get("action").asText().contains("ShowWorkListAction.do"), dto.toString());
		// count must be digits only, so a missing or non-numeric count fails.
		assertTrue(dto.get("count").asText().matches("\\d+"), dto.toString());
	}

	private String createSetWithTasks(String name) throws Exception {
		// The set body is sent as serialized JSON through postJson, unlike the form posts used for
		// dashboards.
		JsonNode set = json.readTree(postJson("/api/favourites/rest/sets",
				json.writeValueAsString(Map.of("name", name, "description", "for tests"))).body());
		String id = set.get("id").asText();
		HttpResponse<String> added = postJson("/api/favourites/rest/sets/" + id + "/element",
				json.writeValueAsString(Map.of("type", "tasks", "counted", true)));
		// Checking the status here makes a failed element insert fail the caller at the point of
		// setup.
		assertEquals(200, added.statusCode(), added.body());
		return id;
	}
}
