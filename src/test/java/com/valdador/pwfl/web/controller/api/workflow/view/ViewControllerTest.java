/*
 * Checks the view endpoints over HTTP against the running app. Most tests save a view for a
 * started process through SearchTestBase helpers, then read it back through the my-views list, the
 * activity search by view, highlighting, or the labelled variable list. The panel test only logs
 * in and reads the operation panel. saveView gets true only in the two tests that find activities
 * by the view.
 */
package com.valdador.pwfl.web.controller.api.workflow.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.search.SearchTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * "my views" API, operation panel API, activities found by a saved view, variable
 * highlighting, the labels of a saved view's variables.
 */
class ViewControllerTest extends SearchTestBase {

	@Test
	void myViewsListTheSavedView() throws Exception {
		long viewId = saveView(startedProcess(), "my api view", false);
		JsonNode views = getJson("/api/view/myViews");
		// The loop ORs a flag across every listed view, so the test passes wherever the saved view
		// sits among views saved by other tests.
		boolean listed = false;
		for (JsonNode view : views) {
			listed |= view.get("id").asLong() == viewId;
		}
		assertTrue(listed, views.toString());
	}

	@Test
	void operationPanelIsRead() throws Exception {
		login("admin", "enhydra");
		JsonNode panel = getJson("/api/view/myViews/panel");
		assertEquals("admin", panel.get("userId").asText(), panel.toString());
		JsonNode elements = getJson("/api/view/myViews/panel/elements");
		// The first panel element has viewId task and parentId main.
		assertEquals("task", elements.get(0).get("viewId").asText(), elements.toString());
		assertEquals("main", elements.get(0).get("parentId").asText());
	}

	@Test
	void activitiesAreFoundByView() throws Exception {
		String processId = startedProcess();
		long viewId = saveView(processId, "task view", true);
		// The find call is a POST with a null body. Paging comes only from start and limit in the
		// query.
		HttpResponse<String> found = send("POST", "/api/activities/find/byView/" + viewId + "?start=0&limit=10", null);
		assertEquals(200, found.statusCode(), found.body());
		JsonNode result = json.readTree(found.body());
		assertEquals(1, result.get("total").asInt(), result.toString());
		assertEquals(processId, result.get("data").get(0).get("processId").asText());
	}

	@Test
	void findingWithoutPagingIsABadRequest() throws Exception {
		long viewId = saveView(startedProcess(), "paged view", true);
		// The same call without start and limit answers 400.
		assertEquals(400, send("POST", "/api/activities/find/byView/" + viewId, null).statusCode());
	}

	@Test
	void highlightedVariableIsListed() throws Exception {
		long viewId = saveView(startedProcess(), "highlight view", false);
		// Adds a highlighting rule to the view: the customer variable is shown in red when it
		// equals ACME.
		HttpResponse<String> added = postJson("/api/distinction/add", "{\"viewId\":" + viewId
				+ ",\"variableId\":\"customer\",\"variableName\":\"Customer\",\"displayType\":\"text\",\"color\":\"#ff0000\","
				+ "\"conditions\":[{\"comparator\":\"=\",\"value\":\"ACME\"}]}");
		assertEquals(200, added.statusCode(), added.body());
		// Exactly one variable is listed after one add, and it is customer.
		JsonNode variables = getJson("/api/view/myViews/" + viewId + "/variables?start=0&limit=10");
		assertEquals(1, variables.get("total").asInt(), variables.toString());
		assertEquals("customer", variables.get("data").get(0).get("variableId").asText());
	}

	@Test
	void viewVariablesHaveLabels() throws Exception {
		long viewId = saveView(startedProcess(), "labels view", false);
		JsonNode variables = getJson("/api/view/myViews/" + viewId + "/advanced/variables?start=0&limit=50");
		// Each variable adds "name=translatedName;", so the customer variable gives
		// "customer=Customer;".
		String labels = "";
		for (JsonNode variable : variables.get("data")) {
			labels += variable.get("name").asText() + "=" + variable.get("translatedName").asText() + ";";
		}
		assertTrue(labels.contains("customer=Customer;"), labels);
		// procName with the label Process name is listed as well, next to the process variable.
		assertTrue(labels.contains("procName=Process name;"), labels);
	}
}
