package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Own appearance, locale and default view, applied globally too (and shown on the tab), and UI
 * skins: the administrator saves his settings and reads them back, saves a page size for every member of a group and
 * for himself, and picks each registered skin; an unknown skin or page size is refused.
 */
class UserSettingsApiTest extends WebAppTestBase {

	private static final String SETTINGS = "/api/user/settings/";
	private final ObjectMapper json = new ObjectMapper();

	@AfterEach
	void restoreAdminSettings() throws Exception {
		try (Connection db = db()) {
			UserRows.execute(db, "delete from pm_userdata where userid = (select objectid from usertable where userid = 'admin')"
					+ " and fieldname in ('pageSize', 'defaultView', 'template', 'emails')");
		}
	}

	@Test
	void ownSettingsAreSavedAndReadBack() throws Exception {
		login("admin", "enhydra");
		assertEquals(200, get(SETTINGS + "locale").statusCode());
		JsonNode views = json.readTree(get(SETTINGS + "default-views").body());
		assertTrue(views.isArray(), views.toString());

		HttpResponse<String> saved = postJson(SETTINGS + "appearance",
				"{\"pageSize\":\"50\",\"defaultView\":\"task\",\"emails\":\"off\",\"template\":\"pwfl-dark\"}");
		assertEquals(200, saved.statusCode(), saved.body());

		JsonNode settings = json.readTree(get(SETTINGS + "appearance").body());
		assertEquals("50", settings.get("pageSize").asText(), settings.toString());
		assertEquals("task", settings.get("defaultView").asText());
		assertEquals("Task inbox", settings.get("defaultViewName").asText());
		assertEquals("off", get(SETTINGS + "appearance/emails").body());
		// a setting never stored is reported as on
		assertEquals("on", get(SETTINGS + "appearance/viewAvatar").body());
		assertEquals(400, get(SETTINGS + "appearance/nosuchsetting").statusCode());

		// a default view whose class id is not a number still lets the settings and the start page open
		assertEquals(200, postJson(SETTINGS + "appearance", "{\"defaultView\":\"docclass_x\"}").statusCode());
		assertEquals(200, get(SETTINGS + "appearance").statusCode());
		assertEquals(200, get("/ShowUserDefaultView.do").statusCode());
	}

	@Test
	void globalChangeReachesEveryMemberOfTheGroup() throws Exception {
		String group = "set" + UserRows.RUN;
		long first;
		long second;
		try (Connection db = db()) {
			long groupId = UserRows.group(db, group, "Settings");
			first = UserRows.user(db, "us1" + UserRows.RUN, "Sam", "One", "secret1", true);
			second = UserRows.user(db, "us2" + UserRows.RUN, "Sue", "Two", "secret1", true);
			UserRows.member(db, groupId, first);
			UserRows.member(db, groupId, second);
		}
		login("admin", "enhydra");
		HttpResponse<String> saved = postJson(SETTINGS + "appearance/globally",
				"{\"pageSize\":\"30\",\"resourceName\":\"" + group + "\",\"isGroup\":\"true\"}");
		assertEquals(200, saved.statusCode(), saved.body());
		try (Connection db = db()) {
			for (long user : new long[] { first, second }) {
				assertEquals("30", UserRows.text(db,
						"select fieldvalue from pm_userdata where userid = ? and fieldname = 'pageSize'", user));
			}
		}
		// the global user settings tab shows the settings of that API
		postJson(SETTINGS + "appearance/globally",
				"{\"pageSize\":\"30\",\"resourceName\":\"admin\",\"isGroup\":\"false\"}");
		assertTrue(get("/GlobalUserSettings.do").body().contains("data-api=\"/api/user/settings/appearance\""));
		assertEquals("30", json.readTree(get(SETTINGS + "appearance").body()).get("pageSize").asText());
	}

	@Test
	void everyRegisteredSkinMayBeChosenAndNoOther() throws Exception {
		login("admin", "enhydra");
		for (String skin : new String[] { "pwfl-blue", "pwfl-blue-compact", "pwfl-blue-higher-contrast", "pwfl-dark",
				"pwfl-dark-compact", "pwfl-orange", "pwfl-orange-higher-contrast" }) {
			assertEquals(200, postJson(SETTINGS + "appearance", "{\"template\":\"" + skin + "\"}").statusCode(), skin);
			assertEquals(skin, get(SETTINGS + "appearance/template").body());
		}
		HttpResponse<String> unknown = postJson(SETTINGS + "appearance", "{\"template\":\"no-such-skin\"}");
		assertEquals(400, unknown.statusCode());
		assertTrue(unknown.body().contains("The skin no-such-skin does not exist"), unknown.body());
		assertEquals(400, postJson(SETTINGS + "appearance", "{\"pageSize\":\"-5\"}").statusCode());
		assertEquals("pwfl-orange-higher-contrast", get(SETTINGS + "appearance/template").body());
	}
}
