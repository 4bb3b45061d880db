/*
 * Tests process start through CreateProcess.do. A freshly named copy of the order package is
 * loaded through the package servlet, and starting its process is checked by a SQL join over
 * processes, states, activities and definitions. It also checks that an unknown definition and a
 * request without a session are turned away.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Starting a process (CreateProcess.do): a loaded package's process starts with its first activity open; an
 * unknown definition and a visitor without a session are refused.
 */
class CreateProcessTest extends WebAppTestBase {

	@Test
	void processOfALoadedPackageStarts() throws Exception {
		login("admin", "enhydra");
		// A unique package id keeps this run's rows apart from every other package, so the query
		// below sees only this process.
		String id = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", id, id + ".xpdl");
		post(XpdlRepository.PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", id + ".xpdl"));

		// A 302 redirect marks a successful start.
		assertEquals(302, post("/CreateProcess.do", Map.of("processId", id + "_process")).statusCode());

		try (Connection db = db(); PreparedStatement statement = db.prepareStatement("SELECT ps.keyvalue, a.activitydefinitionid, s.keyvalue"
				+ " FROM processes p JOIN processstates ps ON ps.objectid = p.state JOIN activities a ON a.process = p.objectid"
				+ " JOIN activitystates s ON s.objectid = a.state JOIN processdefinitions d ON d.objectid = p.processdefinition"
				+ " WHERE d.packageid = ?")) {
			statement.setString(1, id);
			try (ResultSet rows = statement.executeQuery()) {
				assertTrue(rows.next());
				// The process runs, and its only activity is register, not yet started.
				assertEquals(List.of("open.running", "register", "open.not_running.not_started"), List.of(rows.getString(1), rows.getString(2), rows.getString(3)));
				// No second row means the new process holds exactly one activity.
				assertFalse(rows.next());
			}
		}
	}

	@Test
	void unknownDefinitionAndAnonymousStartAreRefused() throws Exception {
		login("admin", "enhydra");
		HttpResponse<String> unknown = post("/CreateProcess.do", Map.of("processId", "th_no_such_process"));
		assertEquals(200, unknown.statusCode());
		// An unknown definition gives 200 with the action's own page, not a redirect.
		assertTrue(unknown.body().contains("<h1>CreateProcess</h1>"), unknown.body());

		// A new HttpClient carries no session cookie, so the request comes without a login.
		HttpResponse<String> anonymous = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
				java.net.URI.create(baseUrl + "/CreateProcess.do?processId=x")).build(), HttpResponse.BodyHandlers.ofString());
		// Without a session the request is redirected (302).
		assertEquals(302, anonymous.statusCode());
	}
}
