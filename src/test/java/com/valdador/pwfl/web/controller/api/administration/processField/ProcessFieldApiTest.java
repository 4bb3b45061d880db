/*
 * Loads a new copy of the order package, saves one process field and then a set of header fields
 * for its process, and reads both back. The process field is saved with only its variable id; the
 * name that comes back, "Amount", is filled in from the package's data field. The header fields
 * are posted out of position order and must come back sorted by position.
 */
package com.valdador.pwfl.web.controller.api.administration.processField;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The process fields (variables shown for a process, named after their XPDL data fields) and the header fields
 * of a process definition (kinds offered, saved and returned in position order).
 */
class ProcessFieldApiTest extends WebAppTestBase {

	@Test
	void processFieldsAndHeaderFieldsAreSavedAndRead() throws Exception {
		login("admin", "enhydra");
		String packageId = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", packageId + ".xpdl"));
		String processId = packageId + "_process";
		ObjectMapper json = new ObjectMapper();

		// Only variableId and position are posted; variableName and translatedVariableName are
		// supplied by the server when the field is read.
		assertEquals(200, postJson("/api/processField?processDefId=" + processId, "[{\"processDefId\":\"" + processId
				+ "\",\"variableId\":\"amount\",\"position\":1}]").statusCode());
		JsonNode fields = json.readTree(get("/api/processField?processDefId=" + processId).body());
		assertEquals(1, fields.size());
		assertEquals("Amount", fields.get(0).get("variableName").asText());
		assertEquals("Amount", fields.get(0).get("translatedVariableName").asText());

		// The list of header field kinds is checked only for the presence of PROCESS_NAME.
		assertTrue(get("/api/processHeaderFields/types").body().contains("\"PROCESS_NAME\""));
		// CREATOR is posted first with position 2 and PROCESS_NAME second with position 1, so the
		// expected read order is PROCESS_NAME and then CREATOR.
		assertEquals(200, postJson("/api/processHeaderFields?processDefId=" + processId, "[{\"processDefId\":\"" + processId
				+ "\",\"type\":\"CREATOR\",\"position\":2},{\"processDefId\":\"" + processId + "\",\"type\":\"PROCESS_NAME\",\"position\":1}]").statusCode());
		JsonNode header = json.readTree(get("/api/processHeaderFields?processDefId=" + processId).body());
		assertEquals("PROCESS_NAME", header.get(0).get("type").asText());
		assertEquals("CREATOR", header.get(1).get("type").asText());
	}
}
