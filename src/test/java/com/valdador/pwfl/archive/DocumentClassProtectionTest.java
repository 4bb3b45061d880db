/*
 * Tests per-class access rights: a read right given to a user through the protection screen
 * appears in the protections API and is gone after the delete screen. A fresh user is written
 * straight into usertable by insertUser so that the right has a named holder of its own. Granting
 * a right is refused for the admin user and for a request with no user name, and neither leaves
 * admin in the API's list.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Document-class access control screen (DocClassProtection, AddDocClassProtection, DeleteDocClassProtection)
 * and protections API (/api/documents/classes/{dc}/protection).
 */
class DocumentClassProtectionTest extends DocumentClassTestBase {

	@Test
	void readRightIsGivenShownByTheApiAndTakenBack() throws Exception {
		Long docClass = newDocClass("prot" + suffix);
		String user = insertUser("reader" + suffix);
		assertTrue(get("/DocClassProtection.do?docclassId=" + docClass).body().contains("docClassName: prot" + suffix));

		// The source goes in the query string; user, isGroup and the read level go in the form.
		HttpResponse<String> added = post("/AddDocClassProtection.do?docclassId=" + docClass
				+ "&protectionSource=standardProtection", Map.of("userName", user, "isGroup", "false", "rightLevel", "read"));
		assertTrue(added.body().contains("messageType: success"), added.body());
		String rights = get("/api/documents/classes/" + docClass + "/protection").body();
		assertTrue(rights.contains(user), rights);
		// The condition types endpoint is only checked to answer 200.
		assertTrue(get("/api/documents/classes/" + docClass + "/protection/conditionTypes").statusCode() == 200);

		// The delete is a GET, with the user name and isGroup picking the right to remove.
		HttpResponse<String> deleted = get("/DeleteDocClassProtection.do?docclassId=" + docClass + "&userName=" + user
				+ "&isGroup=false");
		assertTrue(deleted.body().contains("messageType: success"), deleted.body());
		assertFalse(get("/api/documents/classes/" + docClass + "/protection").body().contains(user));
	}

	@Test
	void aRightIsRefusedForSomeoneWithRightsToAllClassesAndWithoutAResource() throws Exception {
		Long docClass = newDocClass("over" + suffix);
		// admin is refused, per the test name because it already has rights to all classes.
		HttpResponse<String> admin = post("/AddDocClassProtection.do?docclassId=" + docClass
				+ "&protectionSource=standardProtection", Map.of("userName", "admin", "isGroup", "false", "rightLevel", "read"));
		assertTrue(admin.body().contains("messageType: error"), admin.body());
		// No userName at all, so there is nobody to give the right to.
		HttpResponse<String> nobody = post("/AddDocClassProtection.do?docclassId=" + docClass
				+ "&protectionSource=standardProtection", Map.of("isGroup", "false", "rightLevel", "read"));
		assertTrue(nobody.body().contains("messageType: error"), nobody.body());
		String rights = get("/api/documents/classes/" + docClass + "/protection").body();
		assertEquals(200, get("/api/documents/classes/" + docClass + "/protection").statusCode());
		// Quoted "admin" so the word inside other names or fields doesn't match.
		assertFalse(rights.contains("\"admin\""), rights);
	}

	private static String insertUser(String userName) throws Exception {
		// The user never logs in here; the Base64 SHA-256 digest only fills the password column.
		String digest = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8)));
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("insert into usertable "
				+ "(userid, firstname, lastname, password, email, active) values (?, ?, ?, ?, ?, true)")) {
			ps.setString(1, userName);
			ps.setString(2, "First");
			ps.setString(3, userName);
			ps.setString(4, digest);
			// Deriving the address from the name keeps it unique per test.
			ps.setString(5, userName + "@example.com");
			ps.executeUpdate();
		}
		// Returns the name so the caller can use it as the right's holder.
		return userName;
	}
}
