/*
 * Adds three users who share a run-specific prefix and asks for substitute candidates for the
 * middle one. The candidates come back one per page, sorted by user name descending. Excluding the
 * substituted user leaves a total of 2, with the third user on the first page and the first user
 * on the second.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.insertUser;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Substitute candidates: /api/users/substitutions pages and sorts the users matching the query, without the
 * substituted one.
 */
class SubstituteFinderTest extends WebAppTestBase {

	/**
	 * A base-36 nanoTime suffix keeps this run's users apart from users left by earlier runs,
	 * since the query matches on the shared prefix.
	 */
	private final String run = Long.toString(System.nanoTime(), 36);

	@Test
	void candidatesAreTheMatchingUsersWithoutTheSubstitutedOne() throws Exception {
		// The strings returned by insertUser are what the test compares with the userName field of
		// the results.
		String anna = insertUser("cand" + run + "a"), bob = insertUser("cand" + run + "b"), carl = insertUser("cand" + run + "c");
		login("admin", "enhydra");

		// Sorted descending with a limit of 1 and the second user excluded, start 0 gives the "c"
		// user and start 1 gives the "a" user.
		JsonNode first = candidates(bob, 0);
		assertEquals(2, first.get("total").asInt(), first.toString());
		assertEquals(List.of(carl), names(first));
		assertEquals(List.of(anna), names(candidates(bob, 1)));
	}

	private JsonNode candidates(String substituted, int start) throws Exception {
		return new ObjectMapper().readTree(get("/api/users/substitutions?query=cand" + run + "&substitutedLogin=" + substituted
				+ "&start=" + start + "&limit=1&sortBy=userName&sortDirection=DESC").body());
	}

	/**
	 * Collects the userName of each row under "data", in the order the page lists them.
	 */
	private static List<String> names(JsonNode page) {
		List<String> names = new ArrayList<>();
		page.get("data").forEach(user -> names.add(user.get("userName").asText()));
		return names;
	}
}
