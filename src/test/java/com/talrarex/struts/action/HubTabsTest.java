/*
 * Drives the account hub, the system configuration hub and the views tab over HTTP. Each test
 * first creates data through the REST API, the Struts actions or direct SQL. It then opens each
 * tab with shows, which checks that the tab answers 200 and names the API it fetches, and that the
 * API's rows, or the page itself, contain the created text. The run suffix keeps every created
 * name apart from names left by other runs. everyTabShowsItsData points java.home at a temporary
 * copy of the trust store file and, in its finally block, resets java.home, switches system
 * messages off and deletes the logger config it set.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.pwfl.datasource.ColoursDataSource;
import com.valdador.pwfl.search.SearchModels;
import com.valdador.pwfl.search.SearchTestBase;
import com.valdador.pwfl.workflow.activity.transfer.OpenTasks;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * User-account hub and system configuration hub: every tab they list, and the views tab of the main
 * menu, opens and shows what the test made (a page that fetches its rows by script names the API it fetches, and
 * that API gives them), the account tab the administrator's name just changed; a saved search view opens on its
 * results.
 */
class HubTabsTest extends SearchTestBase {

	/**
	 * Base-36 form of the nanosecond clock: 1234567890 becomes "kf12oi". It is appended to every
	 * name the class creates, so names from separate runs differ and an assertion cannot pass on
	 * leftovers.
	 */
	private final String run = Long.toString(System.nanoTime(), 36);

	/**
	 * Creates all data first, both certificates and both mail configs included, then walks the
	 * account hub, the system hub and the views tab, so every tab is checked against data that
	 * already exists.
	 */
	@Test
	void everyTabShowsItsData() throws Exception {
		// Kept so the finally block can put java.home back.
		String javaHome = System.getProperty("java.home");
		// A fresh directory laid out as lib/security/cacerts. Files.createDirectories returns the
		// lib/security path, and the copy target is resolved against it.
		Path jre = Files.createTempDirectory("hub-jre");
		Files.copy(Paths.get(javaHome, "lib", "security", "cacerts"),
				Files.createDirectories(jre.resolve("lib/security")).resolve("cacerts"));
		// From here until the finally block, java.home seen by this JVM is the temporary copy.
		System.setProperty("java.home", jre.toString());
		// The view is saved before the try, so a failure here skips the cleanup below. Its id is
		// matched later in the user views API.
		long viewId = saveView(startedProcess(), "hub view " + run, false);
		try {
			// Two rounds. importCertificate(i) stages the i-th system certificate, and the mail
			// configs are named hub-mail-0 and hub-mail-1 plus run; the system hub later expects
			// both certificates and both configs.
			for (int i = 0; i < 2; i++) {
				importCertificate(i);
				postJson("/api/email/config", "{\"name\":\"hub-mail-" + i + run + "\",\"email\":\"pwfl@localhost\","
						+ "\"sourceAddress\":\"pwfl@localhost\",\"smtpMailServer\":\"127.0.0.1\",\"smtpPortNumber\":25,"
						+ "\"timeout\":5,\"emailAuthenticationMethod\":\"NONE\",\"maxAttempts\":1,\"period\":60,\"tryAfter\":1}");
			}
			accountHubShowsItsData(viewId);
			systemHubShowsItsData();
			// The main menu's views tab must list the same view among the private views.
			shows("/WorkflowViews.do", "/api/view/private", "hub view " + run);
		} finally {
			// Undoes the global changes: java.home, the system-messages switch that
			// systemHubShowsItsData turns on, and the logger config it set to DEBUG.
			System.setProperty("java.home", javaHome);
			systemMessages(false);
			send("DELETE", "/api/loggers/configs/com.example.hub" + run, null);
		}
	}

	/**
	 * Opening a search view for a process definition redirects to a new advanced search; its page
	 * must fetch that search's API, and the API must list the started process.
	 */
	@Test
	void savedSearchViewOpensOnItsResults() throws Exception {
		String processId = startedProcess();
		HttpResponse<String> opened = get("/ProcessSearchView.do?processDefId=" + SearchModels.definitionOf(processId)
				+ "&viewType=ALL_PROCESSES");
		String location = opened.headers().firstValue("Location").orElseThrow();
		// Takes the text after "searchId=" up to the next &, e.g.
		// ".../X.do?searchId=42&viewType=ALL" gives "42".
		String searchId = location.substring(location.indexOf("searchId=") + 9).replaceAll("&.*", "");
		shows("/NewAdvanceProcessSearch.do?searchId=" + searchId + "&searchFormModel", "/api/search/advance/" + searchId,
				"\"processId\":\"" + processId + "\"");
	}

	/**
	 * Creates a report, a calendar share with a newly inserted user, a dashboard and a favourites
	 * set. It also changes the admin's last name and e-mail, then checks each account tab against
	 * the matching API.
	 */
	private void accountHubShowsItsData(long viewId) throws Exception {
		post("/SaveReport.do", Map.of("reportName", "hub report " + run, "reportDescr", "-", "sqlQuery",
				"select userid from usertable", "showFormOnResult", "off", "canFilterResult", "off"));
		String guest = OpenTasks.insertUser("hub" + run);
		postJson("/api/calendar/shares", "{\"shareResourceId\":\"" + guest + "\",\"isGroup\":false}");
		post("/api/dashboards", Map.of("name", "hub board " + run, "description", "-"));
		postJson("/api/favourites/rest/sets", "{\"name\":\"hub set " + run + "\",\"description\":\"-\"}");

		// Snapshot of the current user taken before the change. changeAdmin reads its objectId,
		// firstName and number, and the finally block restores lastName and email from it.
		JsonNode admin = json.readTree(get("/api/users/current").body());
		try {
			changeAdmin(admin, "Hub" + run, "hub" + run + "@example.com");
			// The account tab is read in a fresh session, after the change.
			login("admin", "enhydra");
			shows("/ShowUserInfo.do", "/api/users/current", "\"lastName\":\"Hub" + run + "\"");
			assertTrue(get("/api/users/current").body().contains("\"email\":\"hub" + run + "@example.com\""));
		} finally {
			// path(...).asText("") gives an empty string when the snapshot lacks a field, instead
			// of failing in the cleanup.
			changeAdmin(admin, admin.path("lastName").asText(""), admin.path("email").asText(""));
		}
		// The expected text holds the id and the name next to each other, as they are serialized.
		shows("/UserViews.do", "/api/view/myViews", "\"id\":" + viewId + ",\"name\":\"hub view " + run);
		// The reports tab only has to embed ShowReports.do; the private report is then looked up
		// on the private listing directly.
		shows("/ReportsMgmt.do", "/ShowReports.do", null);
		assertTrue(get("/ShowReports.do?type=private").body().contains(">hub report " + run + "<"));
		shows("/UserCalendarSettings.do", "/api/calendar/shares", "\"shareResourceId\":\"" + guest + "\"");
		shows("/UserDashboardSettings.do", "/api/dashboards/query?type=created", "\"name\":\"hub board " + run + "\"");
		shows("/UserFavouritesSettings.do", "/api/favourites/rest/sets", "\"name\":\"hub set " + run + "\"");
	}

	/**
	 * Creates one item for each system tab: a system message, an LDAP domain, a parameter, a data
	 * source, a group with a password-policy assignment, a plugin row, a logger level, a custom
	 * translation and notification settings. It then checks each tab.
	 */
	private void systemHubShowsItsData() throws Exception {
		// Switches the system-messages parameter on; everyTabShowsItsData switches it off again in
		// its finally block.
		systemMessages(true);
		// The message is active for one hour from now: finishDate = now + 3,600,000 ms.
		long now = System.currentTimeMillis();
		postJson("/api/systemMessage", "{\"message\":\"hub message " + run + "\",\"startDate\":" + now
				+ ",\"finishDate\":" + (now + 3600_000) + ",\"enabled\":true,\"afterLogin\":false}");
		post("/AddDomain.do", Map.of("domainName", "hub" + run, "domainServer", "ldap.example.com", "domainServerPort",
				"389", "domainBaseSearch", "dc=example,dc=com"));
		postJson("/api/system/parameters/create", "{\"parameterKey\":\"HUB_" + run + "\",\"parameterType\":\"STRING\","
				+ "\"categoryKey\":\"interface\",\"value\":\"hub value\"}");
		post("/api/datasources/declaration/create", Map.of("form", "{\"id\":\"hub_ds_" + run + "\",\"name\":\"Hub\","
				+ "\"type\":\"" + ColoursDataSource.ID + "\",\"parameters\":{\"prefix\":{\"type\":\"string\",\"value\":\"H\"}}}"));
		// The group is inserted by SQL. Its generated objectid feeds the password-policy
		// assignment and is matched again in the assignments list.
		long groupId = insert("insert into grouptable(name, description) values (?, '-') returning objectid", "hub" + run);
		insert("insert into pm_plugins(pluginkey, name) values (?, ?) returning id", "com.example.hub" + run, "Hub plugin " + run);
		// Posts the current global profile back unchanged, with one group assignment of profile
		// HIGH for the new group.
		postJson("/api/password/policy/assignments/update", "{\"globalProfile\":"
				+ get("/api/password/policy/assignments/global").body() + ",\"groupsAssignment\":[{\"groupId\":" + groupId
				+ ",\"defaultProfile\":true,\"profileKey\":\"HIGH\",\"notAssigned\":false}]}");
		// The logger tab later expects this name with level DEBUG.
		send("PATCH", "/api/loggers/configs/com.example.hub" + run + "?level=DEBUG", null);
		send("PUT", "/api/i18n/types/system/locales/en/translations/custom",
				"[{\"source\":\"plusworkflow\",\"scope\":\"SERVER\",\"key\":\"Klucz\",\"value\":\"Hub" + run + "\"}]");
		// The configurations of this process name are read with type empty. Each is written back
		// with processEnd set, and a later read without type must contain the new text.
		String process = "hub_process_" + run;
		for (JsonNode configuration : json.readTree(post(GRID, Map.of("xaction", "read", "processId", process, "type",
				"empty")).body()).get("records")) {
			// The cast requires each record to be a JSON object. put changes the node in place,
			// and toString serializes it as the update payload.
			post(GRID, Map.of("xaction", "update", "records",
					((ObjectNode) configuration).put("processEnd", "hub ended").toString()));
		}

		String hub = get("/SystemConfig.do").body();
		// Checked while the system-messages switch is on.
		assertTrue(hub.contains("href=\"/SystemMessages.do\""), hub);
		shows("/Domains.do", "/api/certificates/ldap", "\"name\":\"hub" + run + "\"");
		shows("/PluginsConfiguration.do", null, "Hub plugin " + run);
		// Checks a plugin name the test did not create.
		shows("/PluginManager.do", "/api/plugins", "\"name\":\"Dashboards\"");
		// With null text, only the embedding of the grid servlet is checked; the stored text is
		// read straight from the servlet on the next line.
		shows("/UserNotificationConfiguration.do?processId=" + process, GRID, null);
		assertTrue(post(GRID, Map.of("xaction", "read", "processId", process)).body().contains("hub ended"));
		shows("/SystemParametersConfiguration.do", "/api/system/parameters/all", "\"parameterKey\":\"HUB_" + run + "\"");
		// hub1 is found through the tab's paged API, and hub0 through an unpaged call. The page
		// itself must mark toDate as a date column.
		String certificates = shows("/Certificates.do", "/api/certificates", "\"alias\":\"hub1" + run + "\"");
		assertTrue(get("/api/certificates").body().contains("\"alias\":\"hub0" + run + "\""));
		assertTrue(certificates.contains("data-dates=\"toDate\""), "certificates show toDate as a date");
		shows("/PasswordPolicy.do", "/api/password/policy/assignments", "\"groupName\":\"hub" + run + "\"");
		// Every assignment row of the new group, not only the first, must carry HIGH; rows of
		// other groups are skipped.
		for (JsonNode assignment : json.readTree(get("/api/password/policy/assignments").body())) {
			if (assignment.get("groupId").asLong() == groupId) {
				assertEquals("HIGH", assignment.get("profileKey").asText(), assignment.toString());
			}
		}
		shows("/DataSourceManager.do", "/api/datasources", "\"id\":\"hub_ds_" + run + "\"");
		// The name and the DEBUG level must sit next to each other in the JSON.
		shows("/LogsAdministration.do", "/api/loggers/configs", "\"name\":\"com.example.hub" + run + "\",\"level\":\"DEBUG\"");
		// One config is checked through the tab's paged API, the other through an unpaged call.
		shows("/EmailConfiguration.do", "/api/email/config", "\"name\":\"hub-mail-0" + run + "\"");
		assertTrue(get("/api/email/config").body().contains("\"name\":\"hub-mail-1" + run + "\""));
		shows("/Translations.do", "/api/i18n/types/system/locales/en/translations/custom", "\"value\":\"Hub" + run + "\"");
		shows("/DashboardAdministration.do", "/api/dashboards/query?type=all", "\"name\":\"hub board " + run + "\"");
		shows("/SystemMessages.do", "/api/systemMessage", "hub message " + run);
	}

	/**
	 * The tab answers 200 and names the API it fetches (when it fetches one) and shows the text (or its API does);
	 * gives the tab's page.
	 */
	private String shows(String tab, String api, String text) throws Exception {
		// Every tab must answer 200; the message carries the body to show why it did not.
		HttpResponse<String> page = get(tab);
		assertEquals(200, page.statusCode(), tab + ": " + page.body());
		if (api != null) {
			assertTrue(page.body().contains(api), tab + " does not fetch " + api + ": " + page.body());
		}
		if (text != null) {
			// The API is fetched with start=0&limit=1000 appended, joined by & when it already has
			// a query: /api/dashboards/query?type=all becomes
			// /api/dashboards/query?type=all&start=0&limit=1000. Rows beyond the first 1000 are
			// not looked at. Without an API, the text is looked for in the tab page itself.
			String shown = api == null ? page.body() : get(api + (api.contains("?") ? "&" : "?") + "start=0&limit=1000").body();
			assertTrue(shown.contains(text), tab + " does not show " + text + ": " + shown);
		}
		// Returns the page so callers can make further checks on it.
		return page.body();
	}

	/**
	 * Posts the whole user form to /api/users/{objectId}. firstName and number are copied from the
	 * snapshot, username and password are sent empty, and only lastName and email take the given
	 * values.
	 */
	private void changeAdmin(JsonNode admin, String lastName, String email) throws Exception {
		postJson("/api/users/" + admin.get("objectId").asLong(), json.createObjectNode().put("username", "")
				.put("firstName", admin.path("firstName").asText("")).put("lastName", lastName).put("email", email)
				.put("number", admin.path("number").asText("")).put("password", "").toString());
	}

	/**
	 * Servlet path used both to read and to update notification configurations.
	 */
	private static final String GRID = "/com.talrarex.servlet.notifications.NotificationConfigurationGridServlet.customServlet";

	/**
	 * Exports the index-th system certificate as PEM, uploads it as a multipart file to be staged,
	 * then imports the staged entry by the uuid the server returns. The tests expect aliases hub0
	 * and hub1 plus run, which match the file names used here.
	 */
	private void importCertificate(int index) throws Exception {
		// Needs at least index + 1 system certificates: Jackson's get(index) gives null past the
		// end, and the next get would then throw.
		String systemAlias = json.readTree(get("/api/certificates/system").body()).get("data").get(index).get("alias")
				.asText();
		String pem = get("/api/certificates/system/exportCert?alias=" + systemAlias).body();
		String boundary = "hubBoundary";
		// Hand-built multipart body with one part named files, CRLF line ends, and a closing
		// boundary ending in --.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"hub" + index + run
				+ ".pem\"\r\nContent-Type: application/octet-stream\r\n\r\n" + pem + "\r\n--" + boundary + "--\r\n";
		// Sent through client directly so that the multipart Content-Type with its boundary is the
		// one on the request.
		String staged = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/certificates/cache/fetchFromCert"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
		String uuid = json.readTree(staged).get("data").get("uuid").asText();
		postJson("/api/certificates/cache/import", "{\"uuid\":\"" + uuid + "\"}");
	}

	/**
	 * Binds each value as a string, in order, and runs the statement as a query, so the SQL must
	 * return a row (here through RETURNING). The result is the first column of that row.
	 */
	private static long insert(String sql, String... values) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			try (ResultSet rows = ps.executeQuery()) {
				rows.next();
				return rows.getLong(1);
			}
		}
	}

	/**
	 * Sets the EXPERIMENTAL_SYSTEM_MESSAGES parameter to true or false through the multiple-update
	 * API.
	 */
	private void systemMessages(boolean on) throws Exception {
		postJson("/api/system/parameters/update/multiple", "[{\"parameterKey\":\"EXPERIMENTAL_SYSTEM_MESSAGES\","
				+ "\"parameterType\":\"BOOLEAN\",\"value\":\"" + on + "\"}]");
	}
}
