/*
 * Starts an order process as admin and checks over HTTP that the assignments servlet lists its
 * first open activity when asked by POST and refuses a GET.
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
 * The open assignments of a process (GetProcessAssignmentsServlet): POST lists them, GET is refused.
 */
class GetProcessAssignmentsServletTest extends WebAppTestBase {

	private static final String SERVLET = "/com.talrarex.servlet.GetProcessAssignmentsServlet.customServlet";

	@Test
	void openAssignmentsOfTheProcessAreListed() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		// This is the id of the first open activity, taken as the part before the first pipe.
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> assignments = post(SERVLET, Map.of("processId", processId));
		assertEquals(200, assignments.statusCode());
		assertTrue(assignments.body().contains("\"activityId\":\"" + activityId + "\""), assignments.body());
		// The same processId is sent as a query string, so the 405 is caused by the method alone.
		assertEquals(405, get(SERVLET + "?processId=" + processId).statusCode());
	}
}
