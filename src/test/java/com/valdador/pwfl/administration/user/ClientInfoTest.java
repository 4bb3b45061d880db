/*
 * Logs in with a fixed Windows Firefox User-Agent header and checks the newest login audit row
 * written after the start. That row must hold the parsed operating system, browser and version
 * plus the raw header. The highest audit id is read first so that older rows cannot satisfy the
 * check.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * Client info for audits: the login's audit records the operating system, browser and its version read from
 * the browser's User-Agent header, and the header itself.
 */
class ClientInfoTest extends WebAppTestBase {

	private static final String FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:115.0) Gecko/20100101 Firefox/115.0";

	@Test
	void loginAuditNamesTheBrowserAndSystem() throws Exception {
		long before;
		try (Connection db = db()) {
			// coalesce turns an empty table's null maximum into 0, so parseLong always gets a
			// number.
			before = Long.parseLong(UserRows.text(db, "select coalesce(max(id), 0) from pm_audits"));
		}
		// The login is posted by hand so that the request carries the chosen User-Agent header.
		HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(baseUrl + LOGIN_SERVLET))
				.header("Content-Type", "application/x-www-form-urlencoded").header("User-Agent", FIREFOX)
				.POST(HttpRequest.BodyPublishers.ofString("username=admin&password=enhydra")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(login.body().contains("\"success\":true"), login.body());
		try (Connection db = db()) {
			// id > before limits the search to rows from this login, and descending order with
			// limit 1 takes the newest.
			String params = UserRows.text(db, "select auditparams from pm_audits where id > ? and audittype = 'AUDIT_LOG_IN'"
					+ " and userid = 'admin' order by id desc limit 1", before);
			assertNotNull(params);
			// From the header, "Windows NT 10.0" must appear as Windows 10 and "Firefox/115.0" as
			// browser Firefox with version 115.0.
			assertTrue(params.contains("operatingSystem=Windows 10") && params.contains("browser=Firefox") && params.contains("browserVersion=115.0")
					&& params.contains(FIREFOX), params);
		}
	}
}
