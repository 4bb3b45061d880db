/*
 * Posts one form variable for the first activity of a new order process, then reads the activity
 * context back through the API. This confirms that the value arrived and that the activity is
 * still running.
 */
package com.talrarex.servlet;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The Ajax save of form variables into the running activity (SaveProcessVariables servlet).
 */
class SaveProcessVariablesTest extends WebAppTestBase {

	@Test
	void formVariableIsWrittenIntoTheProcess() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		// The variable's value carries its metadata after <;> separators: first the value ACME,
		// then the type, local and subtype settings.
		HttpResponse<String> saved = post("/com.talrarex.servlet.SaveProcessVariables.customServlet", Map.of("processId", processId,
				"activityId", activityId, "customer", "ACME<;>type=VariableToProcess_UPDATE<;>local=false<;>subtype=STRING"));
		assertEquals(200, saved.statusCode());
		assertTrue(saved.body().contains("ok"), saved.body());

		// The context is read from the REST API rather than from the servlet, so the check sees
		// what the process actually holds.
		HttpResponse<String> context = get("/api/activities/context?processId=" + processId + "&activityId=" + activityId);
		assertTrue(context.body().contains("\"customer\":\"ACME\""), context.body());
		// Saving does not finish the activity; it is still register in open.running.
		assertEquals(activityId + "|register|open.running", activities(processId).get(0));
	}
}
