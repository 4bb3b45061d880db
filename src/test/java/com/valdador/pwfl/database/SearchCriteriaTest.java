package com.valdador.pwfl.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Legacy search criteria: the user search of the administration turns "?" into one character, a bare word
 * into "contains" and a quoted word into an exact match.
 */
class SearchCriteriaTest extends WebAppTestBase {

	@Test
	void wildcardsAndQuotesShapeTheMatch() throws Exception {
		login("admin", "enhydra");
		assertEquals(1, total("adm?n"));
		assertEquals(1, total("dmi"));
		assertEquals(0, total("\"dmi\""));
		assertEquals(1, total("\"admin\""));
	}

	private int total(String username) throws Exception {
		String body = get("/api/users/filter?start=0&limit=10&isSearch=false&username="
				+ URLEncoder.encode(username, StandardCharsets.UTF_8)).body();
		return new ObjectMapper().readTree(body).get("total").asInt();
	}
}
