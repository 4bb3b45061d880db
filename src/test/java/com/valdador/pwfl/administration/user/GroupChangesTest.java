/*
 * Covers adding a group and removing a member through the form pages, with database checks. The
 * first test adds a group and expects a success page listing it. A second add with the same name
 * must give an error and leave exactly one row. The second test puts a user in two groups directly
 * in the database and removes him from the first. It then expects removal from the remaining group
 * to fail, with the user still listed and belonging only to the second group.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * User and group administration, groups and membership: the administrator adds a group (a second one of
 * the same name is refused) and takes a user out of a group, though not out of his last one.
 */
class GroupChangesTest extends WebAppTestBase {

	@Test
	void groupIsAddedOnceOnly() throws Exception {
		String group = "added" + UserRows.RUN;
		login("admin", "enhydra");
		String page = post("/AddGroup.do", Map.of("groupName", group, "groupDescr", "New group")).body();
		assertTrue(page.contains("class=\"success\""), page);
		// The new group shows up as link text directly followed by its description cell.
		assertTrue(page.contains(">" + group + "</a></td><td>New group</td>"), page);

		String again = post("/AddGroup.do", Map.of("groupName", group, "groupDescr", "Again")).body();
		assertTrue(again.contains("class=\"error\""), again);
		try (Connection db = db()) {
			// A count of "1" shows that the duplicate add stored nothing.
			assertEquals("1", UserRows.text(db, "select count(*) from grouptable where name = ?", group));
		}
	}

	@Test
	void userLeavesAGroupButNotHisLast() throws Exception {
		String userId = "gl" + UserRows.RUN;
		String first = "glg1" + UserRows.RUN;
		String second = "glg2" + UserRows.RUN;
		try (Connection db = db()) {
			long user = UserRows.user(db, userId, "Gil", "Leaver", "secret1", true);
			UserRows.member(db, UserRows.group(db, first, "First"), user);
			UserRows.member(db, UserRows.group(db, second, "Second"), user);
		}
		login("admin", "enhydra");
		String page = get("/DeleteUserFromGroup.do?groupId=" + first + "&userId=" + userId).body();
		assertTrue(page.contains("class=\"success\""), page);
		// After a successful removal, the returned group page no longer lists the user in a
		// userName cell.
		assertFalse(page.contains("<td class=\"userName\">" + userId + "</td>"), page);

		String last = get("/DeleteUserFromGroup.do?groupId=" + second + "&userId=" + userId).body();
		assertTrue(last.contains("class=\"error\""), last);
		// The refused removal leaves the user listed on the group page.
		assertTrue(last.contains("<td class=\"userName\">" + userId + "</td>"), last);
		try (Connection db = db()) {
			// string_agg joins every group name of the user, so the result equals the second name
			// only when that is the sole membership left.
			assertEquals(second, UserRows.text(db, "select string_agg(g.name, ',') from groupuser gu join grouptable g"
					+ " on g.objectid = gu.groupid join usertable u on u.objectid = gu.userid where u.userid = ?", userId));
		}
	}
}
