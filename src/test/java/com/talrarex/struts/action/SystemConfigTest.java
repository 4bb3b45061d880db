package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import org.junit.jupiter.api.Test;

/**
 * System configuration hub: its tabs, in their order, with the scheduled-tasks tab of a MASTER instance and the
 * pages it opens; without a login it sends to the welcome page.
 */
class SystemConfigTest extends WebAppTestBase {

	@Test
	void hubShowsItsTabsInOrder() throws Exception {
		login("admin", "enhydra");
		String page = get("/SystemConfig.do").body();
		int ldap = page.indexOf("href=\"/Domains.do\"");
		int tasks = page.indexOf("href=\"/ScheduledTasks.do\"");
		int translations = page.indexOf("href=\"/Translations.do\"");
		assertTrue(ldap >= 0 && ldap < tasks && tasks < translations, page);
		assertFalse(page.contains("/SystemMessages.do"), page);
		assertEquals(200, get("/ScheduledTasks.do").statusCode());
		assertEquals(200, get("/GlobalUserSettings.do").statusCode());
	}

	@Test
	void hubWithoutLoginIsNotShown() throws Exception {
		assertFalse(get("/SystemConfig.do").body().contains("tabMenuItems"));
	}
}
