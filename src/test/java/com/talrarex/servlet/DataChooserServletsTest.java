/*
 * Checks the data chooser content and validator servlets over HTTP against a process started with
 * ChooserTasks.startChooser. Each test logs in, starts a process and takes the first open activity
 * id from OpenTasks.activities. It passes the process and activity ids so the servlet can find the
 * chooser of that task. The validator test fetches the chooser content first, because a value
 * passes only if the chooser offered it.
 */
package com.talrarex.servlet;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.workflow.form.datachooser.ChooserTasks;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.Test;

/**
 * The content of a data chooser (GetDataChooserContentServlet), also with its data-source input bound to a process
 * variable, and the check of the values chosen in the data choosers of a form (DataChooserValidatorServlet): the
 * chooser "colour" of form/chooser.xpdl reads the data source th_colours_ds, the chooser "tint" is served by its class;
 * a chosen value passes when the chooser offered it in the task.
 */
class DataChooserServletsTest extends WebAppTestBase {

	/**
	 * Both servlets are reached through the *.customServlet dispatch, which takes the servlet's
	 * full class name.
	 */
	private static final String CONTENT = "/com.talrarex.servlet.GetDataChooserContentServlet.customServlet";
	private static final String VALIDATOR = "/com.talrarex.servlet.DataChooserValidatorServlet.customServlet";

	@Test
	void theChooserOffersTheMatchingRowsOfItsDataSource() throws Exception {
		login("admin", "enhydra");
		String processId = ChooserTasks.startChooser(home, "admin");
		// Each entry is pipe-separated with the activity id first; the pipe is escaped because
		// split takes a regular expression.
		String pick = activities(processId).get(0).split("\\|")[0];

		// query=Gr filters the rows, so with start 0 and limit 10 only Green matches and total is
		// 1. sChooserElementIds is repeated once for each column wanted in the records, and
		// context is an empty JSON object, URL-encoded.
		JsonNode store = new ObjectMapper().readTree(get(CONTENT + "?componentId=dc&sDataChooserId=colour&sProcessId="
				+ processId + "&sActivityId=" + pick + "&sChooserElementIds=code&sChooserElementIds=name"
				+ "&start=0&limit=10&query=Gr&context=" + URLEncoder.encode("{}", StandardCharsets.UTF_8)).body());
		assertEquals(1, store.get("total").asInt(), store.toString());
		assertEquals("[{\"code\":\"G\",\"name\":\"Green\"}]", store.get("records").toString());
		assertEquals("__internal_id", store.get("metaData").get("idProperty").asText(), store.toString());
	}

	@Test
	void aChooserInputBoundToAVariableTakesEachProcessValue() throws Exception {
		login("admin", "enhydra");
		for (String prefix : new String[] { "G", "B" }) {
			String processId = ChooserTasks.startChooser(home, "admin");
			// shadePrefix is set before the chooser is read, so each run's rows follow its own
			// process value: G in the first pass and B in the second.
			Shark.getInstance().getAdminInterface().getExecutionAdministration().getProcess(processId)
					.set_process_context(Map.of("shadePrefix", prefix));
			String pick = activities(processId).get(0).split("\\|")[0];
			JsonNode store = new ObjectMapper().readTree(get(CONTENT + "?componentId=dc&sDataChooserId=shade&sProcessId="
					+ processId + "&sActivityId=" + pick + "&sChooserElementIds=code&start=0&limit=10&context="
					+ URLEncoder.encode("{}", StandardCharsets.UTF_8)).body());
			assertEquals(1, store.get("total").asInt(), store.toString());
			assertEquals(prefix, store.get("records").get(0).get("code").asText(), store.toString());
		}
	}

	@Test
	void aChooserServedByAClassRunsOnlyTheClassThatItDeclares() throws Exception {
		login("admin", "enhydra");
		String processId = ChooserTasks.startChooser(home, "admin");
		String pick = activities(processId).get(0).split("\\|")[0];
		// sDataChooserId is put last and left empty, so each request appends the chooser name it
		// asks for.
		String content = CONTENT + "?sProcessId=" + processId + "&sActivityId=" + pick
				+ "&sChooserElementIds=code&start=0&limit=10&sClassFullName=" + TintRows.class.getName() + "&sDataChooserId=";

		JsonNode store = new ObjectMapper().readTree(get(content + "tint").body());
		assertEquals(2, store.get("total").asInt(), store.toString());
		assertEquals("[{\"code\":\"light\"},{\"code\":\"dark\"}]", store.get("records").toString());
		// The same class asked for through the chooser colour, which does not declare it, is
		// refused with 500.
		assertEquals(500, get(content + "colour").statusCode());
	}

	@Test
	void aChosenValuePassesOnlyWhenTheChooserOfferedIt() throws Exception {
		login("admin", "enhydra");
		String processId = ChooserTasks.startChooser(home, "admin");
		String pick = activities(processId).get(0).split("\\|")[0];
		get(CONTENT + "?componentId=dc&sDataChooserId=colour&sProcessId=" + processId + "&sActivityId=" + pick
				+ "&sChooserElementIds=code&start=0&limit=10&context=" + URLEncoder.encode("{}", StandardCharsets.UTF_8));

		// After the content request above, R is accepted with _OK_, while X was never offered, so
		// the answer is an error text that names the Colour field.
		assertEquals("_OK_", post(VALIDATOR, Map.of("variables", chosen(processId, pick, "R"))).body());
		String refused = post(VALIDATOR, Map.of("variables", chosen(processId, pick, "X"))).body();
		assertNotEquals("_OK_", refused);
		assertTrue(refused.contains("Colour"), refused);
	}

	/**
	 * Builds the validator's variables value: a JSON array whose first element lists the chosen
	 * values with their process and activity, and whose second element is null.
	 */
	private static String chosen(String processId, String activityId, String value) {
		return "[[{\"name\":\"colour\",\"processId\":\"" + processId + "\",\"activityId\":\"" + activityId
				+ "\",\"value\":\"" + value + "\"}],null]";
	}
}
