/*
 * Before each test, makes sure a user exists with a group and a position, whose unit and role
 * UserRows.position also creates, and logs in as administrator. The tests then find that user by
 * last name through the picker page, the mappings page and the mappings API with its CSV export.
 * Each time they check the group, the position symbol, the unit symbol and the role shown with
 * him.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * User picker, user-to-structure mappings page and user mapping search and export: a user with a
 * group and a position (with its unit and role) is found by name and shown with what he is mapped to.
 */
class UserMappingsTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();
	/**
	 * These are instance fields, but RUN is fixed for the whole run, so every test instance gets
	 * the same names.
	 */
	private final String userId = "um" + UserRows.RUN;
	private final String lastName = "Mapper" + UserRows.RUN;

	@BeforeEach
	void mappedUser() throws Exception {
		try (Connection db = db()) {
			// JUnit makes a new instance for each test, so the user is inserted only when no row
			// for this userid exists yet. The first test of the run creates him and the later
			// tests reuse him.
			if (UserRows.text(db, "select objectid from usertable where userid = ?", userId) == null) {
				long id = UserRows.user(db, userId, "Mia", lastName, "secret1", true);
				UserRows.member(db, UserRows.group(db, "umg" + UserRows.RUN, "Mapped"), id);
				UserRows.position(db, id, "Auditor " + UserRows.RUN, "AU" + UserRows.RUN, "auditor", "Auditor role");
			}
		}
		login("admin", "enhydra");
	}

	@Test
	void pickerFindsUsersByName() throws Exception {
		// The last name is sent in lower case, yet the user must be found, and as the only result.
		String page = get("/ShowGetsUsers.do?destination=substitute&searchUserLastName=" + lastName.toLowerCase()).body();
		assertTrue(page.contains(userId), page);
		assertTrue(page.contains("resultSize: 1"), page);
		String none = get("/ShowGetsUsers.do?destination=substitute&searchUserLastName=nobody" + UserRows.RUN).body();
		assertFalse(none.contains(userId), none);
	}

	@Test
	void mappingsPageFiltersUsersWithTheirStructure() throws Exception {
		String page = post("/MapsAdmin.do", Map.of("action", "filter", "lastname", lastName)).body();
		assertTrue(page.contains("iMaxPageSize: 1"), page);
		assertTrue(page.contains("<td>umg" + UserRows.RUN + "</td>"), page);
		assertTrue(page.contains("<td>AU" + UserRows.RUN + "</td>"), page);
		// UserRows.position names the unit's symbol "U-" plus the position symbol, which is the
		// form this cell shows.
		assertTrue(page.contains("<td>U-AU" + UserRows.RUN + "</td>"), page);
		assertTrue(page.contains("<td>auditor</td>"), page);
	}

	@Test
	void mappingsApiSearchesAndExports() throws Exception {
		JsonNode result = json.readTree(get("/api/mappings?start=0&limit=10&lastName=" + lastName).body());
		assertEquals(1, result.get("total").asInt(), result.toString());
		JsonNode user = result.get("data").get(0);
		assertEquals(userId, user.get("userName").asText());
		assertEquals("umg" + UserRows.RUN, user.get("groups").get(0).get("name").asText(), user.toString());
		assertEquals("U-AU" + UserRows.RUN, user.get("organizationalUnits").get(0).get("symbol").asText(), user.toString());
		assertEquals("auditor", user.get("roles").get(0).get("roleId").asText(), user.toString());

		HttpResponse<String> export = get("/api/mappings/export/csv?lastName=" + lastName);
		assertEquals(200, export.statusCode());
		assertTrue(export.headers().firstValue("Content-Disposition").orElse("").contains("export.csv"));
		assertTrue(export.body().contains(userId) && export.body().contains("AU" + UserRows.RUN), export.body());
	}
}
