/*
 * Loads two versions of one package under a fresh id through the package servlet, each upload
 * followed by a loadPackage action. It then asks /api/xpdlDifference for the text changes against
 * version 1, and the servlet's packageDifferences action for a comparison of version 2 with
 * itself. The process id is the package id plus "_process".
 */
package com.valdador.pwfl.web.controller.api.xpdl;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * XPDL version differences: /api/xpdlDifference gives changes.txt between two loaded versions of a package,
 * and the package administration's packageDifferences the same as HTML.
 */
class XpdlDifferencesTest extends WebAppTestBase {

	@Test
	void differencesBetweenTwoVersionsOfAPackage() throws Exception {
		login("admin", "enhydra");
		String id = XpdlRepository.uniqueId("th_order");
		String process = id + "_process";
		// Both versions are put under the same file name id.xpdl, so the second put and load gives
		// version 2 of the same package.
		XpdlRepository.put(home, "order.xpdl", "th_order", id, id + ".xpdl");
		assertEquals("{success:true}", post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", id + ".xpdl")).body());
		XpdlRepository.put(home, "order-v2.xpdl", "th_order", id, id + ".xpdl");
		assertEquals("{success:true}", post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", id + ".xpdl")).body());

		HttpResponse<String> changes = get("/api/xpdlDifference?packageId=" + id + "&basePackageVersion=1");

		assertEquals(200, changes.statusCode());
		assertTrue(changes.headers().firstValue("Content-Disposition").orElse("").contains("changes.txt"));
		// The body is compared as a set of lines, so the order in which the changes are written
		// does not matter.
		assertEquals(Set.of(
				"Process " + process + ": activity approve is removed",
				"Process " + process + ": variable customer is removed",
				"Process " + process + ": variable amount changes its type from INTEGER to FLOAT",
				"Process " + process + ": variable note is new"), Set.of(changes.body().split("\n")));

		// Comparing version 2 with itself gives the JSON answer isempty true instead of HTML.
		String html = post(PACKAGE_SERVLET, Map.of("actionType", "packageDifferences", "packageId", id,
				"firstPackageVersion", "2", "secondPackageVersion", "2")).body();
		assertEquals("{\"success\":true,\"isempty\":true}", html);
	}
}
