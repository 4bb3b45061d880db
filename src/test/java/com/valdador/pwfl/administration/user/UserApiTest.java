/*
 * Creates an active user in one group and an empty second group, then, as administrator, drives
 * the user API. It searches for the user, looks him up by login, changes his details, moves him
 * between groups and deletes him. Deletion is first refused and then succeeds once he is set
 * inactive. Two further tests check that the paged filter returns his groups and positions, and
 * that creating a user is refused by the licence with no row written.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * User administration API and users for the administrator: users are searched, filtered with their groups
 * and positions, changed, put into and out of groups and deleted; creating a user is refused by the licence.
 */
class UserApiTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();
	/**
	 * The RUN suffix keeps these names clear of rows from earlier runs. The filter test appends
	 * "f" to both, so its user and group differ from those of the first test.
	 */
	private final String userId = "uapi" + UserRows.RUN;
	private final String group = "uapig" + UserRows.RUN;

	@Test
	void usersAreFoundChangedMovedBetweenGroupsAndDeleted() throws Exception {
		long id;
		long groupId;
		long secondGroup;
		try (Connection db = db()) {
			id = UserRows.user(db, userId, "Ulla", "Api", "secret1", true);
			groupId = UserRows.group(db, group, "Api users");
			secondGroup = UserRows.group(db, group + "b", "More api users");
			UserRows.member(db, groupId, id);
		}
		login("admin", "enhydra");

		JsonNode found = json.readTree(get("/api/users/query?query=" + userId).body());
		assertEquals(1, found.get("total").asInt(), found.toString());
		assertEquals("Ulla", found.get("data").get(0).get("firstName").asText());
		assertEquals(userId, json.readTree(get("/api/users/by/login?username=" + userId).body()).get("userName").asText());

		// Username and password are sent empty next to the new first name, e-mail and number. The
		// database check below asserts only those three fields.
		String change = "{\"username\":\"\",\"firstName\":\"Ulrike\",\"lastName\":\"Api\",\"email\":\"ulrike@example.com\","
				+ "\"number\":\"7\",\"password\":\"\",\"onlySsoLogin\":false}";
		JsonNode changed = json.readTree(postJson("/api/users/" + id, change).body());
		assertTrue(changed.get("success").asBoolean(), changed.toString());

		// Attaching to the second group first leaves the user with two groups. Detaching the first
		// one then succeeds, while detaching the only remaining group is refused.
		assertEquals(200, post("/api/users/group/attach?groupId=" + secondGroup + "&userId=" + id, Map.of()).statusCode());
		JsonNode detached = json.readTree(post("/api/users/group/detach?groupId=" + groupId + "&userId=" + id, Map.of()).body());
		assertTrue(detached.get("success").asBoolean(), detached.toString());
		// the last group stays
		JsonNode last = json.readTree(post("/api/users/group/detach?groupId=" + secondGroup + "&userId=" + id, Map.of()).body());
		assertFalse(last.get("success").asBoolean(), last.toString());
		try (Connection db = db()) {
			// The SQL joins the three columns with spaces, so this one string shows that all three
			// changes were stored.
			assertEquals("Ulrike ulrike@example.com 7", UserRows.text(db,
					"select firstname || ' ' || email || ' ' || number from usertable where objectid = ?", id));
			// string_agg yields a single name only when the user is left in exactly the second
			// group.
			assertEquals(group + "b", UserRows.text(db, "select string_agg(g.name, ',') from groupuser gu"
					+ " join grouptable g on g.objectid = gu.groupid where gu.userid = ?", id));
		}

		// only a deactivated user is deleted
		assertEquals(500, delete("/api/users/" + id).statusCode());
		try (Connection db = db()) {
			// Deactivation is written straight to the table, and then the same DELETE request is
			// expected to succeed.
			UserRows.execute(db, "update usertable set active = false where objectid = ?", id);
		}
		HttpResponse<String> deleted = delete("/api/users/" + id);
		assertEquals(200, deleted.statusCode(), deleted.body());
		try (Connection db = db()) {
			assertEquals("0", UserRows.text(db, "select count(*) from usertable where objectid = ?", id));
		}
	}

	@Test
	void filterGivesEachUserWithGroupsAndPositions() throws Exception {
		try (Connection db = db()) {
			long id = UserRows.user(db, userId + "f", "Fritz", "Filter", "secret1", true);
			UserRows.member(db, UserRows.group(db, group + "f", "Filtered"), id);
			UserRows.position(db, id, "Clerk " + UserRows.RUN, "CL" + UserRows.RUN, "clerk", "Clerk role");
		}
		login("admin", "enhydra");

		// The username filter carries the "f" suffix, so only the user created just above should
		// match.
		JsonNode result = json.readTree(get("/api/users/filter?start=0&limit=10&username=" + userId + "f").body());
		assertEquals(1, result.get("total").asInt(), result.toString());
		JsonNode user = result.get("data").get(0);
		assertEquals(group + "f", user.get("groups").get(0).get("name").asText(), user.toString());
		assertEquals("CL" + UserRows.RUN, user.get("positions").get(0).get("symbol").asText(), user.toString());
		assertTrue(user.get("active").asBoolean());
	}

	@Test
	void creatingAUserIsRefusedByTheLicence() throws Exception {
		login("admin", "enhydra");
		// No groups or positions are listed; the count below shows that the refusal wrote no user
		// row.
		String body = "{\"username\":\"new" + UserRows.RUN + "\",\"password\":\"secret1\",\"firstName\":\"N\","
				+ "\"lastName\":\"U\",\"email\":\"n@example.com\",\"number\":\"\",\"groupIds\":[],\"positionIds\":[]}";
		JsonNode result = json.readTree(postJson("/api/users", body).body());
		assertFalse(result.get("success").asBoolean(), result.toString());
		assertTrue(result.get("message").asText().contains("The system licence does not allow more users than"), result.toString());
		try (Connection db = db()) {
			assertEquals("0", UserRows.text(db, "select count(*) from usertable where userid = ?", "new" + UserRows.RUN));
		}
	}

	/**
	 * Sends an HTTP DELETE through the inherited client to the base URL plus the path and reads
	 * the body as a string.
	 */
	private HttpResponse<String> delete(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).DELETE().build(), HttpResponse.BodyHandlers.ofString());
	}
}
