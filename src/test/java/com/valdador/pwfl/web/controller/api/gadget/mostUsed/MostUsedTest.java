/*
 * Checks that opening a page as admin yields a "createProcess" tile on the most-used list, that
 * banning the tile by its id hides it, and that resetting the bans brings it back.
 */
package com.valdador.pwfl.web.controller.api.gadget.mostUsed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Most-used gadget: the pages a user opens become tiles, most used first; a banned tile stays away until the
 * bans are reset.
 */
class MostUsedTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();

	@Test
	void openedPagesBecomeTilesUntilBanned() throws Exception {
		login("admin", "enhydra");
		// Bans are reset first so that a ban left by an earlier run cannot hide the tile.
		assertEquals(200, post("/api/mostUsed/ban/reset", Map.of()).statusCode());
		get("/ShowViewProcessesToStart.do");

		JsonNode tile = createProcessTile();
		assertTrue(tile != null, "no createProcess tile");
		assertTrue(tile.get("action").asText().contains("ViewProcessesToStart.do"), tile.toString());
		// At least the visit just made has been counted.
		assertTrue(tile.get("counter").asLong() >= 1);

		assertEquals(200, post("/api/mostUsed/ban/" + tile.get("id").asText(), Map.of()).statusCode());
		assertFalse(createProcessTile() != null, "banned tile is still shown");
		post("/api/mostUsed/ban/reset", Map.of());
		assertTrue(createProcessTile() != null, "tile is not back after the reset");
	}

	/**
	 * Returns the first tile whose type is "createProcess", or null when the list has none.
	 */
	private JsonNode createProcessTile() throws Exception {
		for (JsonNode tile : json.readTree(get("/api/mostUsed").body())) {
			if ("createProcess".equals(tile.get("type").asText())) {
				return tile;
			}
		}
		return null;
	}
}
