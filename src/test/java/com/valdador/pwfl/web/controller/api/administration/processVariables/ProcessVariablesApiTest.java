/*
 * Loads a new copy of the order package and checks the variables endpoint for its process: a
 * sorted page holding both variables, and a CSV export served as a download.
 */
package com.valdador.pwfl.web.controller.api.administration.processVariables;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The variables of a process definition: listed sorted and paged, and exported as a file.
 */
class ProcessVariablesApiTest extends WebAppTestBase {

	@Test
	void variablesAreListedAndExported() throws Exception {
		login("admin", "enhydra");
		String packageId = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", packageId + ".xpdl"));
		String processId = packageId + "_process";

		// No direction is given, so "amount" coming before "customer" shows that the default order
		// is ascending. A limit of 10 covers both variables.
		JsonNode page = new ObjectMapper().readTree(get("/api/processVariables?processDefId=" + processId
				+ "&orderBy=variableId&start=0&limit=10").body());
		assertEquals(2, page.get("total").asInt());
		assertEquals("amount", page.get("data").get(0).get("variableId").asText());
		assertEquals("Customer", page.get("data").get(1).get("variableName").asText());

		HttpResponse<String> export = get("/api/processVariables/export/csv?processDefId=" + processId);
		// The export has to arrive as an attachment named export.csv; its body must contain both
		// variable ids.
		assertEquals("attachment; filename=\"export.csv\"", export.headers().firstValue("Content-Disposition").orElse(""));
		assertTrue(export.body().contains("customer") && export.body().contains("amount"), export.body());
	}
}
