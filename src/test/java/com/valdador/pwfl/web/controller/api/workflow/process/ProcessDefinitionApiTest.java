/*
 * Before each test a copy of order.xpdl under a fresh package id is put into the repository and
 * loaded through the package servlet. The definition id is that package id plus "_process", so
 * each test works on a definition no earlier run has touched. The tests then go through the
 * protections of that definition, its replacement-variable rules, and the variable definitions and
 * values of a process started from it. The send helper carries PATCH-style methods and DELETE with
 * an optional JSON body.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The protections of a process definition (added, listed, global rights, exported, deleted; a body naming
 * another definition is refused), its replacement variables (variables offered, a rule added, listed and
 * deleted; an unknown definition is not found), its variable definitions and the values of a running process.
 */
class ProcessDefinitionApiTest extends WebAppTestBase {

	private final ObjectMapper json = new ObjectMapper();
	private String packageId;
	private String processId;

	@BeforeEach
	void logInAndLoadPackage() throws Exception {
		login("admin", "enhydra");
		// A new id per test keeps protections and replacement rules from earlier runs out of the
		// counts checked below.
		packageId = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", packageId + ".xpdl"));
		// The process definition id follows from the package id.
		processId = packageId + "_process";
	}

	@Test
	void protectionIsAddedListedExportedAndDeleted() throws Exception {
		String base = "/api/processes/definition/" + processId + "/protections";
		String user = "def_user_" + System.nanoTime();
		// Grants preview and creating rights only; deleting is left out and must read as false.
		String protection = "{\"processDefId\":\"" + processId + "\",\"resourceId\":\"" + user + "\",\"isGroup\":false,"
				+ "\"hasPreviewRight\":true,\"hasCreatingRight\":true}";
		assertTrue(postJson(base, protection).body().contains("\"success\":true"));

		JsonNode page = json.readTree(get(base + "?start=0&limit=50").body());
		JsonNode row = null;
		// Picks out this user's row from the page, whatever else is listed.
		for (JsonNode candidate : page.get("data")) {
			if (candidate.get("resourceId").asText().equals(user)) {
				row = candidate;
			}
		}
		assertTrue(row != null && row.get("hasCreatingRight").asBoolean() && !row.get("hasDeletingRight").asBoolean(), page.toString());
		// The global rights of the user show no preview right, as the grant above holds only for
		// this definition.
		assertEquals(false, json.readTree(get(base + "/global?resourceId=" + user + "&isGroup=false").body()).get("hasPreviewRight").asBoolean());
		assertTrue(get(base + "/export/csv").body().contains(user));

		// A body naming another definition than the one in the path is refused with 400.
		assertEquals(400, postJson(base, protection.replace(processId, "th_other_process")).statusCode());
		// The delete sends the same protection as its JSON body.
		assertEquals(200, send("DELETE", base, protection).statusCode());
		assertEquals(0, json.readTree(get(base + "?start=0&limit=50").body()).findValuesAsText("resourceId").stream().filter(user::equals).count());
	}

	@Test
	void replacementVariableIsAddedListedAndDeleted() throws Exception {
		String base = "/api/processes/definition/" + processId;
		assertTrue(get(base + "/variables").body().contains("customer"));
		// A new definition starts with replacement type SELECTED.
		assertEquals("SELECTED", json.readTree(get(base + "/replacement/type").body()).get("value").asText());
		assertEquals(201, postJson(base + "/replacement/variables", "{\"variableId\":\"customer\",\"type\":\"EMAIL\"}").statusCode());

		JsonNode page = json.readTree(get(base + "/replacement/variables?start=0&limit=10").body());
		// The rule for variable customer is listed under the display name Customer, and it is the
		// only one.
		assertEquals(1, page.get("total").asInt());
		assertEquals("Customer", page.get("data").get(0).get("variableName").asText());
		assertTrue(get(base + "/replacement/variables/types").body().contains("\"EMAIL\""));

		long id = page.get("data").get(0).get("id").asLong();
		assertEquals(200, send("DELETE", base + "/replacement/variables?id=" + id, null).statusCode());
		// The first delete answers 200, a second for the same id 404, as does a definition that
		// does not exist.
		assertEquals(404, send("DELETE", base + "/replacement/variables?id=" + id, null).statusCode());
		assertEquals(404, get("/api/processes/definition/th_no_such_process/replacement/type").statusCode());
	}

	@Test
	void variableDefinitionsAndValuesOfARunningProcess() throws Exception {
		JsonNode definitions = json.readTree(get("/api/processes/variables/" + processId).body());
		// The loaded definition has exactly two variables, customer and amount.
		assertEquals(2, definitions.size());
		assertTrue(definitions.findValuesAsText("id").containsAll(java.util.List.of("customer", "amount")), definitions.toString());

		post("/CreateProcess.do", Map.of("processId", processId));
		String runningId;
		// The running process is found through its definition's package id; the package is new, so
		// the first row is the process just created.
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select p.id from processes p join processdefinitions d "
				+ "on d.objectid = p.processdefinition where d.packageid = ?")) {
			ps.setString(1, packageId);
			try (ResultSet rows = ps.executeQuery()) {
				rows.next();
				runningId = rows.getString(1);
			}
		}
		JsonNode values = json.readTree(postJson("/api/processes/variables/" + runningId + "/values", "[\"amount\",\"customer\"]").body());
		// Asks for the two variables by id; amount holds 1, and customer only has to be present.
		assertEquals(1, values.get("amount").asInt());
		assertTrue(values.has("customer"));
	}

	/**
	 * A null body sends the request without one.
	 */
	private HttpResponse<String> send(String method, String path, String body) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
