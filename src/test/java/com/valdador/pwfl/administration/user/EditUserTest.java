/*
 * Inserts users, groups, memberships and block rows directly into the database, then logs in as
 * administrator and checks the HTML of the edit-user page. The first test covers the data fields,
 * the number, the group row and the unblocked state. The second covers a blocked user and a user
 * whose id contains a slash.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * Edit-user screen: a user's data, groups and blocked state as the administrator's edit page shows them.
 */
class EditUserTest extends WebAppTestBase {

	@Test
	void editPageShowsTheUsersDataAndGroups() throws Exception {
		String userId = "eu" + UserRows.RUN;
		try (Connection db = db()) {
			long user = UserRows.user(db, userId, "Edith", "Usher", "secret1", true);
			UserRows.member(db, UserRows.group(db, "edit" + UserRows.RUN, "Editors"), user);
			// The number is set by a separate update, since the user call shown takes no number.
			UserRows.execute(db, "update usertable set number = ? where objectid = ?", "N-17", user);
		}
		login("admin", "enhydra");

		String page = get("/EditUser.do?userId=" + userId).body();
		assertTrue(page.contains("name=\"userName\" value=\"" + userId + "\""), page);
		assertTrue(page.contains("name=\"userFirstName\" value=\"Edith\""), page);
		assertTrue(page.contains("name=\"userLastName\" value=\"Usher\""), page);
		assertTrue(page.contains("name=\"userEmail\" value=\"" + userId + "@example.com\""), page);
		assertTrue(page.contains("name=\"userNumber\" value=\"N-17\""), page);
		// The group's name and description must appear in adjacent cells of one row.
		assertTrue(page.contains("<td class=\"groupName\">edit" + UserRows.RUN + "</td><td>Editors</td>"), page);
		assertTrue(page.contains("userBlocked: false"), page);
	}

	@Test
	void blockedAndDomainUsersAreShownAsSuch() throws Exception {
		String blocked = "eb" + UserRows.RUN;
		// With a suffix r, the id would be "corpr/edr".
		String domainUser = "corp" + UserRows.RUN + "/ed" + UserRows.RUN;
		try (Connection db = db()) {
			long user = UserRows.user(db, blocked, "Bea", "Blocked", "secret1", true);
			UserRows.member(db, UserRows.group(db, "eb" + UserRows.RUN, "Blocked ones"), user);
			// blockedbyadmin is true, so the page is expected to show blockedByAdmin: true as well
			// as userBlocked: true.
			UserRows.execute(db, "insert into pm_blocked_users(blockdate, blockedbyadmin, userid) values (now(), true, ?)", user);
			UserRows.user(db, domainUser, "Dora", "Domain", "secret1", true);
		}
		login("admin", "enhydra");

		String page = get("/EditUser.do?userId=" + blocked).body();
		assertTrue(page.contains("userBlocked: true") && page.contains("blockedByAdmin: true"), page);

		// a domain user's id is split into the domain and the name within it
		page = get("/EditUser.do?userId=" + domainUser.replace("/", "%2F")).body();
		// For the suffix r, domainName is expected to be "corpr" and userName "edr".
		assertTrue(page.contains("name=\"domainName\" value=\"corp" + UserRows.RUN + "\""), page);
		assertTrue(page.contains("name=\"userName\" value=\"ed" + UserRows.RUN + "\""), page);
		assertTrue(page.contains("name=\"userFirstName\" value=\"Dora\""), page);
	}
}
