/*
 * Inserts a user in a group, then loads the administration user list as administrator with the
 * admin's stored page size set to 500, then 1, then a non-number. Each time it checks what the
 * page reports and shows, and at the end it removes the stored value.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * User list and user settings: the administration list of users, paged by the viewer's own page-size
 * setting.
 */
class UserListTest extends WebAppTestBase {

	@Test
	void userListShowsUsersWithTheirGroupsPagedByThePageSizeSetting() throws Exception {
		String userId = "aa" + UserRows.RUN;
		try (Connection db = db()) {
			long group = UserRows.group(db, "list" + UserRows.RUN, "List group");
			UserRows.member(db, group, UserRows.user(db, userId, "Anna", "Lista", "secret1", true));
		}
		login("admin", "enhydra");

		setAdminPageSize("500");
		String page = get("/UsersAdmin.do").body();
		assertTrue(page.contains("iPageSize: 500"), page);
		assertTrue(page.contains("<td class=\"userName\">" + userId + "</td><td>Anna</td><td>Lista</td>"), page);
		assertTrue(page.contains("list" + UserRows.RUN), page);

		setAdminPageSize("1");
		page = get("/UsersAdmin.do").body();
		// Splitting on the row marker gives one more piece than there are rows, so a single row
		// gives 2 pieces.
		assertEquals(1, page.split("<tr class=\"user\">").length - 1, page);
		// The regex replaces the whole page with the number after "iMaxPageSize: ". At least 2 is
		// expected, since the administrator and the new user both exist.
		long total = Long.parseLong(page.replaceAll("(?s).*iMaxPageSize: (\\d+).*", "$1"));
		assertTrue(total >= 2, page);

		// a stored value that is no number falls back to 20
		setAdminPageSize("abc");
		assertTrue(get("/UsersAdmin.do").body().contains("iPageSize: 20"));
		setAdminPageSize(null);
	}

	/**
	 * Always deletes the admin's pageSize row first and inserts a new one only for a non-null
	 * value, so null leaves no setting at all.
	 */
	private static void setAdminPageSize(String value) throws Exception {
		try (Connection db = db()) {
			UserRows.execute(db, "delete from pm_userdata where fieldname = 'pageSize'"
					+ " and userid = (select objectid from usertable where userid = 'admin')");
			if (value != null) {
				UserRows.execute(db, "insert into pm_userdata(fieldname, fieldvalue, userid)"
						+ " select 'pageSize', ?, objectid from usertable where userid = 'admin'", value);
			}
		}
	}
}
