/*
 * Reads the colour and icon lists as the administrator and checks each one's JSON shape and first
 * entry. The first-entry checks depend on the order in which the server sorts the lists.
 */
package com.valdador.pwfl.web.controller.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import org.junit.jupiter.api.Test;

/**
 * Icon and colour pick lists: the plain lists and the combo-box and tile lists sorted by name.
 */
class UiListsTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();

	@Test
	void colourAndIconListsAreServed() throws Exception {
		login("admin", "enhydra");
		JsonNode colors = json.readTree(get("/api/ui/colors").body());
		// The plain colour list must start with this value, so its order is part of what is
		// checked.
		assertEquals("#1e88e5", colors.get(0).asText(), colors.toString());
		assertTrue(json.readTree(get("/api/ui/icons").body()).size() > 0);

		JsonNode combo = json.readTree(get("/api/ui/colors/combobox").body()).get("records");
		// In the combo-box records, "value" holds the colour name and "name" holds the hex code.
		// BLACK comes first because the records are sorted by name.
		assertEquals("BLACK", combo.get(0).get("value").asText(), combo.toString());
		assertEquals("#212121", combo.get(0).get("name").asText(), combo.toString());
		JsonNode tile = json.readTree(get("/api/favourites/ui/tile/colors").body());
		assertTrue(tile.toString().contains("\"#212121\""), tile.toString());
		// More than two characters means the JSON is more than an empty "[]" or "{}".
		assertTrue(json.readTree(get("/api/favourites/ui/tile/icons").body()).toString().length() > 2);
	}
}
