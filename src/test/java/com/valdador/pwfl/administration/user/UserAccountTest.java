/*
 * Logs in as the administrator and checks that the account page links its eight tabs in this fixed
 * order and shows the calendar flag, then opens the first tab, the view settings page, on its own.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * User-account hub: the account page lists its tabs in their order, the first of them the appearance settings
 * page.
 */
class UserAccountTest extends WebAppTestBase {

	@Test
	void accountPageListsItsTabsAndOpensTheViewSettings() throws Exception {
		login("admin", "enhydra");
		String page = get("/ShowUserAccount.do").body();
		String[] tabs = { "/ShowViewSettings.do", "/ShowUserInfo.do", "/UserDelegations.do", "/UserViews.do",
				"/ReportsMgmt.do", "/UserCalendarSettings.do", "/UserDashboardSettings.do", "/UserFavouritesSettings.do" };
		// Each link must start after the previous one. Starting at -1 lets the first link sit at
		// index 0, and a missing link also gives indexOf -1, which fails the check.
		int last = -1;
		for (String tab : tabs) {
			int at = page.indexOf("href=\"" + tab + "\"");
			assertTrue(at > last, tab + " missing or out of order: " + page);
			last = at;
		}
		assertTrue(page.contains("SHOW_CALENDAR: TRUE"), page);

		HttpResponse<String> settings = get("/ShowViewSettings.do");
		assertEquals(200, settings.statusCode());
		assertTrue(settings.body().contains("id=\"viewSettings\""), settings.body());
	}
}
