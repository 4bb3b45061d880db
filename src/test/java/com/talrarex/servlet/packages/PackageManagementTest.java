/*
 * Logs in as admin before each test and drives the package servlet with actionType form posts,
 * built by action and load. XpdlRepository.put copies a template package into the xpdl folder
 * under a unique package id, so each test works on its own package. Results are checked in the
 * servlet's answers and also directly in the xpdls, xpdldata and processdefinitions tables through
 * strings. storedVersions lists the stored versions in numeric order.
 */
package com.talrarex.servlet.packages;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.Package;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * XPDL package administration (PackageManagementServlet: load, update to a new version, versions, clear, and
 * its refusals), the package store and cache (stored XPDL, cache refresh), forbidden variable identifiers,
 * the package admin page.
 */
class PackageManagementTest extends WebAppTestBase {

	@BeforeEach
	void logIn() throws Exception {
		login("admin", "enhydra");
	}

	@Test
	void packagePageOffersTheAdministrationForms() throws Exception {
		HttpResponse<String> page = get("/PackageAdmin.do");
		assertEquals(200, page.statusCode());
		// The page must carry the package servlet, the loadPackage form value, the processes
		// servlet and the difference API that it uses.
		assertTrue(page.body().contains(PACKAGE_SERVLET) && page.body().contains("value=\"loadPackage\"")
				&& page.body().contains("PackageProcessesServlet.customServlet") && page.body().contains("/api/xpdlDifference"), page.body());

		// A new client has no session cookie, so it is redirected to the login page.
		HttpResponse<String> stranger = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create(baseUrl + "/PackageAdmin.do")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(302, stranger.statusCode());
		assertTrue(stranger.headers().firstValue("Location").orElse("").endsWith("/Login.do"));
	}

	@Test
	void loadUpdateAndClearAPackage() throws Exception {
		String id = XpdlRepository.uniqueId("th_order");
		// The template order.xpdl is written as <id>.xpdl with th_order replaced by the unique id,
		// which is why the process definition below is named id_process.
		XpdlRepository.put(home, "order.xpdl", "th_order", id, id + ".xpdl");

		assertEquals("{success:true}", load(id + ".xpdl").body());
		assertEquals(List.of("1"), storedVersions(id));
		assertEquals(List.of(id + "_process"), strings("SELECT processdefinitionid FROM processdefinitions WHERE packageid = ?", id));

		// The same file name gets new content; updatePackage reads it again, stores version 2 next
		// to version 1 and reports the removed approve activity.
		XpdlRepository.put(home, "order-v2.xpdl", "th_order", id, id + ".xpdl");
		String update = action("updatePackage", Map.of("packageId", id)).body();
		assertTrue(update.startsWith("{\"success\":true,\"isempty\":false") && update.contains("activity approve is removed"), update);
		assertEquals(List.of("1", "2"), storedVersions(id));
		assertTrue(action("packageVersions", Map.of("packageId", id)).body().contains("\"versions\":[[1],[2]]"));

		// clearPackage removes the one older version, count:1, and keeps only the latest.
		assertEquals("{success:true, count:1}", action("clearPackage", Map.of("packageId", id)).body());
		assertEquals(List.of("2"), storedVersions(id));
	}

	@Test
	void storedPackageComesBackAfterTheCacheIsRefreshed() throws Exception {
		String id = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", id, id + ".xpdl");
		load(id + ".xpdl");
		// The join checks that version 1 is stored with content that is not empty, which the
		// refresh then loads.
		assertEquals(List.of("1"), strings("SELECT x.xpdlversion FROM xpdldata d JOIN xpdls x ON x.objectid = d.xpdl"
				+ " WHERE x.xpdlid = ? AND length(d.xpdlcontent) > 0", id));

		assertEquals("{success:true}", action("updatePackageCache", Map.of()).body());

		// After the refresh, the package is found by id and version, still with its approve
		// activity, and its process definition maps back to the package id.
		Package pack = XpdlPackageManager.getInstance().getPackage(id, "1");
		assertEquals("1", pack.getInternalVersion());
		assertTrue(pack.getWorkflowProcess(id + "_process").getActivity("approve") != null);
		assertEquals(id, XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(id + "_process"));
	}

	@Test
	void loadRefusesMissingEscapingAndUnreadableFiles() throws Exception {
		// Three requests are refused with 400: one with no file name, one with a name that leaves
		// the xpdl folder, and one with no actionType.
		assertEquals(400, post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage")).statusCode());
		assertEquals(400, load("../config/db.properties").statusCode());
		assertEquals(400, post(PACKAGE_SERVLET, Map.of("xpdlname", "x.xpdl")).statusCode());

		String name = XpdlRepository.uniqueId("th_broken") + ".xpdl";
		// A Package element without an Id: the file is found but is not a valid package, so the
		// answer is 200 with success:false.
		Files.write(home.resolve("xpdl").resolve(name), "<Package Name=\"no id\"/>".getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> broken = load(name);
		assertEquals(200, broken.statusCode());
		assertTrue(broken.body().contains("success:false") && broken.body().contains("The package is invalid"), broken.body());
	}

	@Test
	void forbiddenVariableIdentifiersRefuseThePackage() throws Exception {
		String id = XpdlRepository.uniqueId("th_forbidden");
		XpdlRepository.put(home, "forbidden.xpdl", "th_forbidden", id, id + ".xpdl");

		String body = load(id + ".xpdl").body();

		assertTrue(body.startsWith("{success:false") && body.contains("The XPDL package failed validation"), body);
		// Do and variable_set_total are reported as forbidden, but dosage is not, so a forbidden
		// word that is only part of a longer identifier does not count.
		assertTrue(body.contains("\"Do\"") && body.contains("\"variable_set_total\""), body);
		assertFalse(body.contains("dosage"), body);
		// A refused package leaves no version stored.
		assertEquals(List.of(), storedVersions(id));
	}

	private HttpResponse<String> load(String fileName) throws Exception {
		return action("loadPackage", Map.of("xpdlname", fileName));
	}

	private HttpResponse<String> action(String actionType, Map<String, String> parameters) throws Exception {
		// The parameters are copied because Map.of maps cannot be changed, and actionType still
		// has to be added.
		Map<String, String> form = new HashMap<>(parameters);
		form.put("actionType", actionType);
		return post(PACKAGE_SERVLET, form);
	}

	private static List<String> storedVersions(String packageId) throws Exception {
		// xpdlversion is a string, so it is cast to integer to sort 10 after 2.
		return strings("SELECT xpdlversion FROM xpdls WHERE xpdlid = ? ORDER BY CAST(xpdlversion AS integer)", packageId);
	}

	/**
	 * Runs a query with one string parameter and returns the first column of each row in the order
	 * returned; the list is empty when there are no rows.
	 */
	private static List<String> strings(String sql, String parameter) throws Exception {
		List<String> values = new ArrayList<>();
		try (Connection db = db(); PreparedStatement statement = db.prepareStatement(sql)) {
			statement.setString(1, parameter);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					values.add(rows.getString(1));
				}
			}
		}
		return values;
	}
}
