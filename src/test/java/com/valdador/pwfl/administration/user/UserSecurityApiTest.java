/*
 * Sets up rows through UserRows and calls what the security pages call. Blocking and unblocking go
 * through the users API and are checked through the blocked flag and the pm_blocked_users table.
 * For self-unblocking, the administrator is blocked under a profile that mails an unblock link to
 * GreenMail on a free local port, and the mailed link is followed. Other tests check the captcha
 * image and a wrong answer, a password change that needs the current password, refused recovery,
 * and adding and removing a group's default profile.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Block, unblock and self-unblock (the unblock mail goes out through the default e-mail configuration, to
 * GreenMail on this machine), captcha, password change and recovery, password-policy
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

	/**
	 * Only the administrator gets past the licence check of an unlicensed login, so the administrator is the one
	 * blocked here; the rows are put back in any case.
	 */
	@Test
	void blockedUserUnblocksTheAccountWithTheMailedLink() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		String config = "unblock" + UserRows.RUN;
		long adminId;
		String email;
		try (Connection db = db()) {
			// The administrator's id and current e-mail are read first, so the finally block can
			// put the address back after it is changed to admin@localhost.
			adminId = Long.parseLong(UserRows.text(db, "select objectid from usertable where userid = 'admin'"));
			email = UserRows.text(db, "select email from usertable where objectid = ?", adminId);
		}
		try (Connection db = db()) {
			// The new profile has sendunblockingemail on and forcepasschange off. It reaches the
			// administrator through a group he is made a member of.
			long profile = Long.parseLong(UserRows.text(db, "insert into pm_password_profiles(name, profilekey, priority,"
					+ " sendunblockingemail, forcepasschange) values (?, ?, 1, true, false) returning id", config, config));
			long group = UserRows.group(db, config, "Unblocking");
			UserRows.member(db, group, adminId);
			UserRows.execute(db, "insert into pm_password_profile_assignments(groupid, profileid) values (?, ?)", group, profile);
			UserRows.execute(db, "update usertable set email = 'admin@localhost' where objectid = ?", adminId);
			login("admin", "enhydra");
			// Saved as the default configuration, this setup points SMTP at GreenMail's port with
			// no authentication.
			assertEquals(200, postJson("/api/email/config", "{\"name\":\"" + config + "\",\"email\":\"pwfl@localhost\","
					+ "\"sourceAddress\":\"pwfl@localhost\",\"smtpMailServer\":\"127.0.0.1\",\"smtpPortNumber\":"
					+ mail.getSmtp().getPort() + ",\"timeout\":5,\"emailAuthenticationMethod\":\"NONE\","
					+ "\"defaultConfiguration\":true}").statusCode());
			assertEquals(200, post("/api/users/block/" + adminId, Map.of()).statusCode());

			// A login after blocking must report the user as blocked. The test then waits up to
			// 10000 ms for one message to arrive.
			assertTrue(post(LOGIN_SERVLET, Map.of("username", "admin", "password", "enhydra")).body().contains("\"userBlocked\":true"));
			assertTrue(mail.waitForIncomingEmail(10000, 1));
			// The link is cut out of the mail body by matching the unblock path with a token of
			// hex digits and hyphens, then requested against the base URL.
			Matcher link = Pattern.compile("/api/unblock/[0-9a-f-]+").matcher(GreenMailUtil.getBody(mail.getReceivedMessages()[0]));
			assertTrue(link.find());
			HttpResponse<String> unblocked = get(link.group());
			assertEquals(302, unblocked.statusCode());
			// Following the link redirects to the start page and must remove the block row before
			// the administrator logs in again.
			assertEquals(baseUrl + "/", unblocked.headers().firstValue("Location").orElse(""));
			assertEquals("0", UserRows.text(db, "select count(*) from pm_blocked_users where userid = ?", adminId));
			login("admin", "enhydra");
		} finally {
			// Runs even when an assertion fails. It stops GreenMail, removes any block row,
			// restores the e-mail, takes the administrator out of the test group and deletes the
			// mail configuration.
			mail.stop();
			try (Connection db = db()) {
				UserRows.execute(db, "delete from pm_blocked_users where userid = ?", adminId);
				UserRows.execute(db, "update usertable set email = ? where objectid = ?", email, adminId);
				UserRows.execute(db, "delete from groupuser where userid = ? and groupid = (select objectid from grouptable"
						+ " where name = ?)", adminId, config);
				UserRows.execute(db, "delete from pm_email_configurations where name = ?", config);
			}
		}
	}

	@Test
	void captchaIsAPictureAndAWrongAnswerIsRefused() throws Exception {
		// The body is read as bytes so that the first two can be checked. The same id, "c" plus
		// RUN, is sent as uuid when validating.
		HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/captcha/c" + UserRows.RUN))
				.GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/jpeg", image.headers().firstValue("Content-Type").orElse(""));
		// 0xFF 0xD8 is the start-of-image marker that every JPEG file begins with.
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
		// A wrong current password must get 406 with the incorrectCurrentPassword flag. With
		// "secret1", the password UserRows.user stored, the change goes through.
		HttpResponse<String> wrong = post("/api/password/change",
				Map.of("username", userId, "currentPassword", "guess", "password", "Changed1!"));
		assertEquals(406, wrong.statusCode());
		assertTrue(wrong.body().contains("\"incorrectCurrentPassword\":true"), wrong.body());

		assertEquals(200, post("/api/password/change",
				Map.of("username", userId, "currentPassword", "secret1", "password", "Changed1!")).statusCode());
		try (Connection db = db()) {
			// UserRows.digest gives the Base64 SHA-256 form that UserRows.user writes, so equal
			// text means the new password was stored in that form.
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
		// textValue gives null for a JSON null, so the group has no profile key yet.
		assertEquals(null, assignment(groupId).get("profileKey").textValue());

		// The current global profile is serialised as it came and sent back in the update beside
		// the group's entry.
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

	/**
	 * Binding port 0 lets the operating system choose a free port. The socket is closed and that
	 * port number is returned for GreenMail.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Scans the listed assignments for this group id and fails the test with an AssertionError
	 * when the group is not listed.
	 */
	private JsonNode assignment(long groupId) throws Exception {
		for (JsonNode assignment : json.readTree(get("/api/password/policy/assignments").body())) {
			if (assignment.get("groupId").asLong() == groupId) {
				return assignment;
			}
		}
		throw new AssertionError("group " + groupId + " is not listed");
	}
}
