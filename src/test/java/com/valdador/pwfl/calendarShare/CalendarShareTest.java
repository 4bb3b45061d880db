/*
 * Tests sharing the administrator's calendar with another user through the share pages
 * (AddUserCalendarShare, DeleteUserCalendarShare) and the /api/calendar/shares API. Each test
 * inserts a fresh user into usertable, logs in as the administrator and checks pm_calendarshare
 * through shares and shareId. Pages report refusals as a warning element in the HTML, the API with
 * status 400. Both refuse a duplicate share, an unknown user, a user name sent as a group and the
 * owner itself, leaving exactly one share.
 */
package com.valdador.pwfl.calendarShare;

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
 * Calendar sharing: the share pages, the calendar shares API.
 */
class CalendarShareTest extends WebAppTestBase {

	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Base-36 nanoTime taken per test instance, which keeps the guest names of different tests and
	 * runs apart.
	 */
	private final String run = Long.toString(System.nanoTime(), 36);

	@Test
	void ownerSharesAndUnsharesCalendarThroughThePages() throws Exception {
		String guest = insertUser("guest" + run);
		login("admin", "enhydra");
		// isGroup is sent as the text FALSE or TRUE.
		HttpResponse<String> added = post("/AddUserCalendarShare.do", Map.of("userName", guest, "isGroup", "FALSE"));
		assertEquals(200, added.statusCode());
		// The page signals success with a class="success" element and lists the guest.
		assertTrue(added.body().contains("class=\"success\""), added.body());
		assertTrue(added.body().contains(guest), added.body());
		assertEquals(1, shares(guest));

		long id = shareId(guest);
		// Deletion is a GET on the page carrying the share id.
		HttpResponse<String> deleted = get("/DeleteUserCalendarShare.do?userCalendarShareId=" + id);
		assertEquals(200, deleted.statusCode());
		assertEquals(0, shares(guest));
	}

	@Test
	void sharePageRefusesDuplicatesUnknownUsersAndTheOwner() throws Exception {
		String guest = insertUser("guest" + run);
		login("admin", "enhydra");
		post("/AddUserCalendarShare.do", Map.of("userName", guest, "isGroup", "FALSE"));
		String again = post("/AddUserCalendarShare.do", Map.of("userName", guest, "isGroup", "FALSE")).body();
		assertTrue(again.contains("class=\"warning\""), again);
		String unknown = post("/AddUserCalendarShare.do", Map.of("userName", "nobody" + run, "isGroup", "FALSE")).body();
		assertTrue(unknown.contains("class=\"warning\""), unknown);
		// a user name is not a group of that name
		String asGroup = post("/AddUserCalendarShare.do", Map.of("userName", guest, "isGroup", "TRUE")).body();
		assertTrue(asGroup.contains("class=\"warning\""), asGroup);
		String self = post("/AddUserCalendarShare.do", Map.of("userName", "admin", "isGroup", "FALSE")).body();
		assertTrue(self.contains("class=\"warning\""), self);
		assertEquals(1, shares(guest));
	}

	@Test
	void calendarSharesApiAddsListsExportsAndDeletes() throws Exception {
		String guest = insertUser("guest" + run);
		login("admin", "enhydra");
		HttpResponse<String> added = postJson("/api/calendar/shares", share(guest, false));
		assertEquals(200, added.statusCode(), added.body());
		long id = shareId(guest);
		JsonNode list = JSON.readTree(get("/api/calendar/shares?start=0&limit=1000").body());
		boolean listed = false;
		for (JsonNode share : list.get("data")) {
			// Scans the whole page of up to 1000 shares for one with this id, the guest as
			// resource and isGroup false.
			listed |= share.get("id").asLong() == id && share.get("shareResourceId").asText().equals(guest)
					&& !share.get("isGroup").asBoolean();
		}
		assertTrue(listed, list.toString());
		// The CSV export lists the guest as well.
		assertTrue(get("/api/calendar/shares/export/csv").body().contains(guest));

		assertEquals(200, send("DELETE", "/api/calendar/shares/" + id).statusCode());
		assertEquals(0, shares(guest));
		// Deleting the same id again gives 400, not 404.
		assertEquals(400, send("DELETE", "/api/calendar/shares/" + id).statusCode());
	}

	@Test
	void calendarSharesApiRefusesDuplicatesUnknownUsersAndTheOwner() throws Exception {
		String guest = insertUser("guest" + run);
		login("admin", "enhydra");
		postJson("/api/calendar/shares", share(guest, false));
		assertEquals(400, postJson("/api/calendar/shares", share(guest, false)).statusCode());
		assertEquals(400, postJson("/api/calendar/shares", share("nobody" + run, false)).statusCode());
		// A user name sent as a group is refused because no group of that name exists.
		assertEquals(400, postJson("/api/calendar/shares", share(guest, true)).statusCode());
		assertEquals(400, postJson("/api/calendar/shares", share("admin", false)).statusCode());
		assertEquals(1, shares(guest));
	}

	// ------------------------------------------------------------------ data

	private static String share(String resource, boolean group) {
		// Request body for the API: the user or group id and the group flag.
		return "{\"shareResourceId\":\"" + resource + "\",\"isGroup\":" + group + "}";
	}

	/**
	 * Sends a bodiless request with any HTTP method, here DELETE.
	 */
	private HttpResponse<String> send(String method, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method, HttpRequest.BodyPublishers.noBody())
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String insertUser(String userName) throws Exception {
		// The stored password is a Base64 SHA-256 digest of a fixed text; the tests never log in
		// as this user, they only need the row.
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
		// Returns the name so callers can build the user inline.
		return userName;
	}

	// shares of the administrator's calendar with the user or group
	private static int shares(String guest) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(
				"select count(*) from pm_calendarshare where ownerid = 'admin' and shareuserid = ?")) {
			ps.setString(1, guest);
			try (ResultSet rs = ps.executeQuery()) {
				// count(*) always yields one row, so next() needs no check.
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * Called only after a share was made; reads the first matching id.
	 */
	private static long shareId(String guest) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(
				"select id from pm_calendarshare where ownerid = 'admin' and shareuserid = ?")) {
			ps.setString(1, guest);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}
}
