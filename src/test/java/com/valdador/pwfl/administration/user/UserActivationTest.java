/*
 * Writes an inactive user in one group and an empty second group straight into the database. As
 * administrator, the test then asks the activation API to activate that user into the second
 * group. The unlicensed program must answer 500 with the licence message and leave the user
 * inactive and outside that group. A request with no group name must get 400.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * User activation and user administration: activating a deactivated account counts it against the
 * licence, so the unlicensed program refuses it and leaves the account inactive and out of the group.
 */
class UserActivationTest extends WebAppTestBase {

	@Test
	void activationIsRefusedWithoutALicence() throws Exception {
		String userId = "ua" + UserRows.RUN;
		String group = "act" + UserRows.RUN;
		try (Connection db = db()) {
			// Only this group's name is sent to the API, so its id is not kept.
			UserRows.group(db, group, "Activated");
			UserRows.member(db, UserRows.group(db, "old" + UserRows.RUN, "Former"),
					UserRows.user(db, userId, "Ina", "Active", "secret1", false));
		}
		login("admin", "enhydra");

		HttpResponse<String> refused = post("/api/activation", Map.of("username", userId, "groupNameToAttach", group));
		assertEquals(500, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("The system licence does not allow more users than 0"), refused.body());
		try (Connection db = db()) {
			// The boolean column read as text comes back as "f", so the user is still inactive.
			assertEquals("f", UserRows.text(db, "select active from usertable where userid = ?", userId));
			assertEquals("0", UserRows.text(db, "select count(*) from groupuser gu join grouptable g on g.objectid = gu.groupid"
					+ " join usertable u on u.objectid = gu.userid where u.userid = ? and g.name = ?", userId, group));
		}
		assertEquals(400, post("/api/activation", Map.of("username", userId)).statusCode());
	}
}
