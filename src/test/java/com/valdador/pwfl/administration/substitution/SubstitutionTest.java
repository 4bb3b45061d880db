/*
 * Covers substitutions (delegations) between users through the Struts pages and the JSON API. Each
 * test creates two or three users with the per-instance suffix run and adds substitutions by page
 * or by API. It checks the outcome in the page or response and counts pm_substitutions rows with
 * substitutionIds. The cases are adding and deleting, merging overlapping periods, refusing
 * contained or invalid ones, searching by user, wildcard and dates, and refusing deletion without
 * the right.
 */
package com.valdador.pwfl.administration.substitution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Substitutions: adding and deleting substitutions, the delegation list and its search, the
 * substitutions API.
 */
class SubstitutionTest extends WebAppTestBase {

	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * A new instance per test method gives each test its own base-36 suffix, so the user names are
	 * unique.
	 */
	private final String run = Long.toString(System.nanoTime(), 36);

	@Test
	void administratorAddsAndDeletesSubstitutionThroughThePages() throws Exception {
		login("admin", "enhydra");
		String anna = insertUser("anna" + run), bob = insertUser("bob" + run);
		// The dates lie in 2030, so the periods do not overlap with today and stay valid as
		// entered.
		HttpResponse<String> added = post("/AddDelegation.do", delegation(anna, bob, "2030-01-10", "2030-01-20"));
		assertEquals(200, added.statusCode());
		assertTrue(added.body().contains("class=\"success\""), added.body());
		assertTrue(added.body().contains("<td class=\"substitute\">" + bob + "</td>"), added.body());
		// The first id belongs to the only substitution of anna, and exactly one row must exist.
		long id = substitutionIds(anna)[0];
		assertEquals(1, substitutionIds(anna).length);

		// Deletion is a GET by id, after which anna has no substitutions left.
		HttpResponse<String> deleted = get("/DeleteDelegation.do?delegationId=" + id);
		assertEquals(200, deleted.statusCode());
		assertEquals(0, substitutionIds(anna).length);
	}

	@Test
	void anotherUsersSubstitutionIsNotDeletedWithoutTheAdminRight() throws Throwable {
		login("admin", "enhydra");
		String anna = insertUser("anna" + run), bob = insertUser("bob" + run);
		post("/AddDelegation.do", delegation(anna, bob, "2030-01-10", "2030-01-20"));
		long id = substitutionIds(anna)[0];
		// Inside withOnlyTheRight with only the reports right, both the page and the API must
		// refuse to delete another user's substitution, and the row must remain.
		withOnlyTheRight("system.reports", () -> {
			assertTrue(get("/DeleteDelegation.do?delegationId=" + id).body().contains("class=\"error\""));
			assertEquals(400, send("DELETE", "/api/substitutions/" + id).statusCode());
			assertEquals(1, substitutionIds(anna).length);
		});
	}

	@Test
	void overlappingSubstitutionsAreMergedAndContainedOnesNotSaved() throws Exception {
		login("admin", "enhydra");
		String anna = insertUser("anna" + run), bob = insertUser("bob" + run);
		post("/AddDelegation.do", delegation(anna, bob, "2030-01-10", "2030-01-20"));
		// 10 to 20 January and 15 to 25 January overlap, so they merge into one row running from
		// 10 to 25 January, which the list then shows.
		String merged = post("/AddDelegation.do", delegation(anna, bob, "2030-01-15", "2030-01-25")).body();
		assertTrue(merged.contains("class=\"success\""), merged);
		assertEquals(1, substitutionIds(anna).length);
		String list = post("/SearchDelegation.do", search(anna, "", "", "")).body();
		assertTrue(list.contains("<td class=\"startDate\">2030-01-10</td><td class=\"finishDate\">2030-01-25</td>"), list);

		// 12 to 18 January lies inside the merged period, so the page warns and no row is added.
		String contained = post("/AddDelegation.do", delegation(anna, bob, "2030-01-12", "2030-01-18")).body();
		assertTrue(contained.contains("class=\"warning\""), contained);
		assertEquals(1, substitutionIds(anna).length);
		// a separate period is a second substitution
		post("/AddDelegation.do", delegation(anna, bob, "2030-03-01", "2030-03-05"));
		assertEquals(2, substitutionIds(anna).length);
	}

	@Test
	void invalidSubstitutionsAreRefused() throws Exception {
		login("admin", "enhydra");
		String anna = insertUser("anna" + run), bob = insertUser("bob" + run);
		// A substitution of a user by themselves, a finish before the start, and a start of month
		// 13 day 45 must each give an error and store nothing.
		String self = post("/AddDelegation.do", delegation(anna, anna, "2030-01-10", "2030-01-20")).body();
		assertTrue(self.contains("class=\"error\""), self);
		String reversed = post("/AddDelegation.do", delegation(anna, bob, "2030-01-20", "2030-01-10")).body();
		assertTrue(reversed.contains("class=\"error\""), reversed);
		String badDate = post("/AddDelegation.do", delegation(anna, bob, "2030-13-45", "")).body();
		assertTrue(badDate.contains("class=\"error\""), badDate);
		assertEquals(0, substitutionIds(anna).length);
	}

	@Test
	void delegationSearchFiltersByUsersAndDates() throws Exception {
		login("admin", "enhydra");
		String anna = insertUser("anna" + run), bob = insertUser("bob" + run), carl = insertUser("carl" + run);
		post("/AddDelegation.do", delegation(anna, bob, "2030-01-10", "2030-01-20"));
		post("/AddDelegation.do", delegation(carl, bob, "2030-05-10", "2030-05-20"));

		String byUser = post("/SearchDelegation.do", search(anna, "", "", "")).body();
		assertTrue(byUser.contains(substituted(anna)) && !byUser.contains(substituted(carl)), byUser);
		// "bob" followed by the first three characters of run and "*" matches this bob, who
		// substitutes both anna and carl, so both rows appear.
		String wildcard = post("/SearchDelegation.do", search("", "bob" + run.substring(0, 3) + "*", "", "")).body();
		assertTrue(wildcard.contains(substituted(anna)) && wildcard.contains(substituted(carl)), wildcard);
		// A May range finds carl's 10 to 20 May substitution and excludes anna's January one.
		String byDates = post("/SearchDelegation.do", search("", bob, "2030-05-01", "2030-05-31")).body();
		assertTrue(byDates.contains(substituted(carl)) && !byDates.contains(substituted(anna)), byDates);
		// A search range whose start is after its finish gives an error.
		String reversed = post("/SearchDelegation.do", search("", bob, "2030-05-31", "2030-05-01")).body();
		assertTrue(reversed.contains("class=\"error\""), reversed);
	}

	@Test
	void substitutionsApiAddsListsAndDeletes() throws Exception {
		login("admin", "enhydra");
		String anna = insertUser("anna" + run), bob = insertUser("bob" + run);
		// The API answers 200 with the status SUBSTITUTION_NEW, and a list filtered by substituted
		// user shows one row with the substitute and finish date as sent.
		HttpResponse<String> added = postJson("/api/substitutions", body(anna, bob, "2030-02-01", "2030-02-10"));
		assertEquals(200, added.statusCode(), added.body());
		assertTrue(added.body().contains("SUBSTITUTION_NEW"), added.body());
		JsonNode list = JSON.readTree(get("/api/substitutions?start=0&limit=10&substitutedUsername=" + anna).body());
		assertEquals(1, list.get("total").asInt(), list.toString());
		JsonNode row = list.get("data").get(0);
		assertEquals(bob, row.get("substituteUsername").asText());
		assertEquals("2030-02-10", row.get("finishDate").asText());

		assertEquals(200, send("DELETE", "/api/substitutions/" + row.get("id").asLong()).statusCode());
		assertEquals(0, substitutionIds(anna).length);
	}

	@Test
	void substitutionsApiRefusesInvalidSubstitutions() throws Exception {
		login("admin", "enhydra");
		String anna = insertUser("anna" + run), bob = insertUser("bob" + run);
		// Self-substitution, an unknown substitute, a finish before the start and a date not in
		// year-month-day form each give 400, and no row is stored.
		assertEquals(400, postJson("/api/substitutions", body(anna, anna, "", "")).statusCode());
		assertEquals(400, postJson("/api/substitutions", body(anna, "nobody" + run, "", "")).statusCode());
		HttpResponse<String> reversed = postJson("/api/substitutions", body(anna, bob, "2030-02-10", "2030-02-01"));
		assertEquals(400, reversed.statusCode(), reversed.body());
		assertEquals(400, postJson("/api/substitutions", body(anna, bob, "10.02.2030", "")).statusCode());
		assertEquals(0, substitutionIds(anna).length);
		// open-ended on both sides, the same substitution again is contained in the first
		assertTrue(postJson("/api/substitutions", body(anna, bob, "", "")).body().contains("SUBSTITUTION_NEW"));
		assertTrue(postJson("/api/substitutions", body(anna, bob, "2030-02-01", "")).body()
				.contains("SUBSTITUTION_WAS_CONTAINED_IN_OTHER"));
		assertEquals(1, substitutionIds(anna).length);
	}

	// ------------------------------------------------------------------ data

	private static String substituted(String userName) {
		// Cell that shows the substituted user of a row in the delegation list.
		return "<td class=\"substituted\">" + userName + "</td>";
	}

	/**
	 * Form fields for AddDelegation, with process and participant set to "*"; empty date strings
	 * are sent as they are.
	 */
	private static Map<String, String> delegation(String substituted, String substitute, String start, String finish) {
		return Map.of("processName", "*", "participantName", "*", "usernameId", substituted, "delegatedUserName", substitute,
				"startDate", start, "finishDate", finish);
	}

	/**
	 * The search form uses the same field names as the add form.
	 */
	private static Map<String, String> search(String substituted, String substitute, String start, String finish) {
		return delegation(substituted, substitute, start, finish);
	}

	/**
	 * JSON built by hand without escaping, which is enough for the names and dates these tests
	 * pass.
	 */
	private static String body(String substituted, String substitute, String start, String finish) {
		return "{\"substitutedUsername\":\"" + substituted + "\",\"substituteUsername\":\"" + substitute
				+ "\",\"startDate\":\"" + start + "\",\"finishDate\":\"" + finish + "\"}";
	}

	/**
	 * Sends a request with no body and no content type, as the API deletions here need.
	 */
	private HttpResponse<String> send(String method, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method, HttpRequest.BodyPublishers.noBody())
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Creates an active user with a fixed password stored as its Base64 SHA-256 digest.
	 */
	private static String insertUser(String userName) throws Exception {
		String digest = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8)));
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("insert into usertable "
				+ "(userid, firstname, lastname, password, email, active) values (?, ?, ?, ?, ?, true)")) {
			ps.setString(1, userName);
			ps.setString(2, "First");
			ps.setString(3, userName);
			ps.setString(4, digest);
			ps.setString(5, userName + "@example.com");
			ps.executeUpdate();
		}
		return userName;
	}

	/**
	 * Ids of all substitutions of the user, in ascending order so [0] is the oldest; the array is
	 * empty when there are none.
	 */
	private static long[] substitutionIds(String substituted) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select s.id from pm_substitutions s "
				+ "join usertable u on u.objectid = s.substituted where u.userid = ? order by s.id")) {
			ps.setString(1, substituted);
			try (ResultSet rs = ps.executeQuery()) {
				java.util.List<Long> ids = new java.util.ArrayList<>();
				while (rs.next()) {
					ids.add(rs.getLong(1));
				}
				return ids.stream().mapToLong(Long::longValue).toArray();
			}
		}
	}

}
