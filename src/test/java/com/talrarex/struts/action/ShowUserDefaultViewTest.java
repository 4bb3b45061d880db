/*
 * Checks where ShowUserDefaultView.do sends the admin for a stored start view, and that requests
 * without a session end on the login page. Tests store the setting through the appearance API. The
 * AfterEach hook deletes the stored row again, so each test starts without a start view.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Start view after login: ShowUserDefaultView.do opens the view saved in the user's DEFAULT_VIEW setting; a
 * request without a login is sent to the login page, and after the login the same address opens.
 */
class ShowUserDefaultViewTest extends WebAppTestBase {

	@AfterEach
	void dropDefaultView() throws Exception {
		// The setting row is keyed by the user's objectid, which the subquery looks up from the
		// login name in usertable.
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("delete from pm_userdata where fieldname = ? "
				+ "and userid = (select objectid from usertable where userid = ?)")) {
			ps.setString(1, "defaultView");
			ps.setString(2, "admin");
			ps.executeUpdate();
		}
	}

	@Test
	void savedDefaultViewIsOpenedAfterLogin() throws Exception {
		login("admin", "enhydra");
		assertEquals(200, postJson("/api/user/settings/appearance", "{\"defaultView\":\"dashboard\"}").statusCode());

		HttpResponse<String> start = get("/ShowUserDefaultView.do?main=");
		assertEquals(302, start.statusCode(), start.body());
		assertTrue(start.headers().firstValue("Location").orElse("").endsWith("UserDashboard.do"),
				start.headers().toString());
	}

	@Test
	void processSearchOpensWhenTheUserMayViewProcesses() throws Exception {
		login("admin", "enhydra");
		assertEquals(200, postJson("/api/user/settings/appearance", "{\"defaultView\":\"searchprocess\"}").statusCode());
		HttpResponse<String> search = get("/ShowUserDefaultView.do");
		// The setting "searchprocess" leads to SearchForm.do for the admin, who may view
		// processes.
		assertEquals(302, search.statusCode(), search.body());
		assertTrue(search.headers().firstValue("Location").orElse("").endsWith("SearchForm.do"));
	}

	@Test
	void requestWithoutLoginEndsOnTheLoginPage() throws Exception {
		// Both pages are requested before any login and must each redirect to /Login.do.
		for (String page : new String[] { "/ShowUserDefaultView.do", "/ShowReports.do" }) {
			HttpResponse<String> start = get(page);
			assertEquals(302, start.statusCode(), start.body());
			assertTrue(start.headers().firstValue("Location").orElse("").endsWith("/Login.do"), start.headers().toString());
		}
		assertTrue(get("/Login.do").body().contains(LOGIN_SERVLET));
		login("admin", "enhydra");
		// After the login, the reports address that redirected before answers with 200.
		assertEquals(200, get("/ShowReports.do").statusCode());
	}
}
