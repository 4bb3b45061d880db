package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * P5-26 block, unblock and self-unblock, P5-27 captcha, P5-28 password change and recovery, P5-30 password-policy
 * assignments: what the security pages of a user and of the administrator call.
 */
class UserSecurityApiTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();

	@Test
	void administratorBlocksAndUnblocksAUser() throws Exception {
		long id;
		try (Connection db = db()) {
			id = UserRows.user(db, "ub" + UserRows.RUN, "Bob", "Blocked", "secret1", true);
			UserRows.member(db, UserRows.group(db, "ubg" + UserRows.RUN, "Blocking"), id);
		}
		login("admin", "enhydra");
		assertEquals(200, post("/api/users/block/" + id, Map.of()).statusCode());
		assertTrue(json.readTree(get("/api/users/blocked/" + id).body()).get("isBlocked").asBoolean());
		// an unknown self-unblock link leads to the start page and unblocks nothing
		HttpResponse<String> link = get("/api/unblock/no-such-token");
		assertEquals(302, link.statusCode());
		assertTrue(json.readTree(get("/api/users/blocked/" + id).body()).get("isBlocked").asBoolean());

		assertEquals(200, post("/api/users/unblock/" + id, Map.of()).statusCode());
		assertTrue(!json.readTree(get("/api/users/blocked/" + id).body()).get("isBlocked").asBoolean());
		try (Connection db = db()) {
			assertEquals("0", UserRows.text(db, "select count(*) from pm_blocked_users where userid = ?", id));
		}
	}

	@Test
	void captchaIsAPictureAndAWrongAnswerIsRefused() throws Exception {
		HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/captcha/c" + UserRows.RUN))
				.GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/jpeg", image.headers().firstValue("Content-Type").orElse(""));
		assertEquals((byte) 0xFF, image.body()[0]);
		assertEquals((byte) 0xD8, image.body()[1]);
		assertEquals(406, post("/api/captcha/validate", Map.of("captcha", "!!!!!", "uuid", "c" + UserRows.RUN)).statusCode());
	}

	@Test
	void passwordIsChangedWithTheCurrentOne() throws Exception {
		String userId = "up" + UserRows.RUN;
		try (Connection db = db()) {
			UserRows.member(db, UserRows.group(db, "upg" + UserRows.RUN, "Passwords"),
					UserRows.user(db, userId, "Paula", "Password", "secret1", true));
		}
		login("admin", "enhydra");
		HttpResponse<String> wrong = post("/api/password/change",
				Map.of("username", userId, "currentPassword", "guess", "password", "Changed1!"));
		assertEquals(406, wrong.statusCode());
		assertTrue(wrong.body().contains("\"incorrectCurrentPassword\":true"), wrong.body());

		assertEquals(200, post("/api/password/change",
				Map.of("username", userId, "currentPassword", "secret1", "password", "Changed1!")).statusCode());
		try (Connection db = db()) {
			assertEquals(UserRows.digest("Changed1!"), UserRows.text(db, "select password from usertable where userid = ?", userId));
		}
		// recovery by e-mail is off unless the system parameter turns it on
		HttpResponse<String> recovery = post("/api/password/recovery/request",
				Map.of("username", userId, "email", userId + "@example.com"));
		assertEquals(406, recovery.statusCode());
		assertTrue(recovery.body().contains("\"passwordRecoveryUnavailable\":true"), recovery.body());
	}

	@Test
	void groupGetsADefaultPasswordProfileAndLosesItAgain() throws Exception {
		long groupId;
		try (Connection db = db()) {
			groupId = UserRows.group(db, "ppa" + UserRows.RUN, "Profiles");
		}
		login("admin", "enhydra");
		assertEquals(null, assignment(groupId).get("profileKey").textValue());

		String global = json.writeValueAsString(json.readTree(get("/api/password/policy/assignments/global").body()));
		String update = "{\"globalProfile\":" + global + ",\"groupsAssignment\":[{\"groupId\":" + groupId
				+ ",\"defaultProfile\":true,\"profileKey\":\"HIGH\",\"notAssigned\":false}]}";
		assertEquals(200, postJson("/api/password/policy/assignments/update", update).statusCode());
		JsonNode assigned = assignment(groupId);
		assertEquals("HIGH", assigned.get("profileKey").asText(), assigned.toString());
		assertTrue(assigned.get("defaultProfile").asBoolean());

		assertEquals(200, postJson("/api/password/policy/assignments/update", update.replace("\"notAssigned\":false",
				"\"notAssigned\":true")).statusCode());
		assertEquals(null, assignment(groupId).get("profileKey").textValue());
	}

	private JsonNode assignment(long groupId) throws Exception {
		for (JsonNode assignment : json.readTree(get("/api/password/policy/assignments").body())) {
			if (assignment.get("groupId").asLong() == groupId) {
				return assignment;
			}
		}
		throw new AssertionError("group " + groupId + " is not listed");
	}
}
