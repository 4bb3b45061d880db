/*
 * Checks that the main menu follows the user's rights. The login page carries no menu before a
 * session exists. After the administrator logs in, the start page header links to administration
 * and reports, and ShowMenuAction.generateMenu returns the full tab set. A user created here,
 * whose only group holds the process-create right, gets just the process-start tab from
 * MenuTabFactory.getMenuItems. That user and group are written straight into the database through
 * id, with RUN appended to their names. paths turns each menu into the list of its tab paths for
 * the assertions.
 */
package com.talrarex.util.menuitem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.struts.action.ShowMenuAction;
import com.talrarex.util.MenuData;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Main menu tabs by rights and top menu. MenuTabFactory.getMenuItems has no caller in the code
 * but the top menu's tab cache, so the tabs are read in the running program as the top menu reads them.
 */
class MenuTabsTest extends WebAppTestBase {

	/**
	 * Suffix shared by every test in the class: the clock in milliseconds, kept below 10^9 and
	 * written in base 36, so it has at most six digits; for example 123456789 becomes "21i3v9".
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36);

	@Test
	void topMenuShowsTheAdministratorEveryTab() throws Exception {
		// Without a login the page must not contain the menu element, so the menu only appears for
		// an authenticated session.
		assertFalse(get("/Login.do").body().contains("id=\"menu\""));
		login("admin", "enhydra");
		// the shared header shows the menu on the start page, administration and reports among it
		HttpResponse<String> start = get("/ShowUserDefaultView.do");
		// The start page may answer with a redirect whose Location header is absolute; stripping
		// baseUrl leaves a path for get, and a missing header falls back to the empty path.
		String page = start.statusCode() == 302 ? get(start.headers().firstValue("Location").orElse("").replace(baseUrl, "")).body() : start.body();
		assertTrue(page.contains("<a href=\"/Admin.do\">") && page.contains("<a href=\"/ShowReports.do\">"), page);

		// Besides the links in the rendered header, the tab list built for the administrator must
		// contain each of these five paths.
		List<String> paths = paths(ShowMenuAction.generateMenu("admin"));
		assertTrue(paths.containsAll(List.of("/Admin.do", "/ViewProcessesToStart.do", "/ShowArchiveViews.do",
				"/WorkflowViews.do", "/SearchForm.do")), paths.toString());
	}

	@Test
	void aUserSeesOnlyTheTabsItsGroupsGrant() throws Exception {
		String user = "menu" + RUN;
		String group = "menugroup" + RUN;
		try (Connection db = db()) {
			// The password column gets the Base64 form of a SHA-256 digest, and "returning
			// objectid" gives back the new user's key for the group link.
			long userId = id(db, "insert into usertable(userid, firstname, lastname, password, email, active)"
					+ " values (?, ?, ?, ?, ?, true) returning objectid", user, "Menu", "User",
					Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("x".getBytes(StandardCharsets.UTF_8))),
					user + "@example.com");
			long groupId = id(db, "insert into grouptable(name, description) values (?, ?) returning objectid", group, "Menu");
			// id runs every statement as a query, so even this link insert needs a returning
			// clause to produce a result set; the value it returns is ignored.
			id(db, "insert into groupuser(groupid, userid) values (?, ?) returning groupid", groupId, userId);
			// The right is granted to the group by its name, with isgroup true; rightlevel comes
			// back as a string, so id returns 0 here and the result is unused.
			id(db, "insert into pm_rights(rightlevel, resourcename, isgroup) values (?, ?, true) returning rightlevel",
					"system.workflow.processes.create", group);
		}
		// The only right the user holds comes through the group, so the process-start tab must be
		// present and the administration and search tabs absent.
		List<String> paths = paths(MenuTabFactory.getMenuItems(user));
		assertTrue(paths.contains("/ViewProcessesToStart.do"), paths.toString());
		assertFalse(paths.contains("/Admin.do"), paths.toString());
		assertFalse(paths.contains("/SearchForm.do"), paths.toString());
	}

	/**
	 * Null entries are dropped before the paths are read, so a list with gaps still yields a plain
	 * list of paths.
	 */
	private static List<String> paths(List<MenuData> tabs) {
		return tabs.stream().filter(Objects::nonNull).map(MenuData::getPath).collect(Collectors.toList());
	}

	/**
	 * Binds values to the placeholders in order, 1-based, and runs the statement as a query, so
	 * the SQL must return a row. It reads the first column of the first row and returns it as a
	 * long when it is numeric, otherwise 0.
	 */
	private static long id(Connection db, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getObject(1) instanceof Number ? rs.getLong(1) : 0;
			}
		}
	}
}
