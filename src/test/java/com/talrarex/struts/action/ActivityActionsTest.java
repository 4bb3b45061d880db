/*
 * Tests the Struts actions on the first task of a freshly started order process. startOrder starts
 * the process, and activities returns one text row per activity. The text before the first '|' in
 * a row is the activity Id, and the states helper keeps the rest as "definition|state". Each test
 * compares these rows after its action. The rows show whether the process moved on to approve or
 * whether only the register task changed state.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * One task of a running process through the Struts pages: accepting it (AcceptActivity.do), accepting
 * several (AcceptManyActivities.do), aborting it (AbortActivity.do) and suspending and resuming it
 * (SuspendActivity.do, ResumeActivity.do).
 */
class ActivityActionsTest extends WebAppTestBase {

	@Test
	void acceptedTaskMovesTheProcessOn() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		// After a single accept, the reply shows approve as the next activity, register is
		// completed and approve is already running.
		HttpResponse<String> next = post("/AcceptActivity.do", Map.of("processId", processId, "activityId", activityId, "actionName", "accept"));
		assertEquals(200, next.statusCode());
		assertTrue(next.body().contains("activityDefId: approve<"), next.body());
		assertEquals(List.of("register|closed.completed", "approve|open.running"), states(processId));
	}

	@Test
	void severalTasksAreAccepted() throws Exception {
		login("admin", "enhydra");
		String first = startOrder(home, "admin"), second = startOrder(home, "admin");
		String firstActivity = activities(first).get(0).split("\\|")[0], secondActivity = activities(second).get(0).split("\\|")[0];

		// Each processActivityIds value pairs a process and an activity with ';'. After this
		// accept, approve exists but is not started, unlike after the single accept above.
		assertEquals(200, post("/AcceptManyActivities.do?processActivityIds=" + first + ";" + firstActivity + "&processActivityIds="
				+ second + ";" + secondActivity, Map.of("acceptButtonActionName", "accept")).statusCode());
		for (String processId : List.of(first, second)) {
			assertEquals(List.of("register|closed.completed", "approve|open.not_running.not_started"), states(processId));
		}
	}

	@Test
	void taskIsAborted() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		// Abort takes capitalised ProcessId and ActivityId parameters. Afterwards only register is
		// listed, as aborted, so no approve task is created.
		assertEquals(200, get("/AbortActivity.do?ProcessId=" + processId + "&ActivityId=" + activityId).statusCode());
		assertEquals(List.of("register|closed.aborted"), states(processId));
	}

	@Test
	void taskIsSuspendedAndResumed() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		// The same query string serves both suspend and resume.
		String query = "?ProcessId=" + processId + "&ActivityId=" + activities(processId).get(0).split("\\|")[0];

		get("/SuspendActivity.do" + query);
		assertEquals(List.of("register|open.not_running.suspended"), states(processId));
		get("/ResumeActivity.do" + query);
		// Resuming puts the task back to not started.
		assertEquals(List.of("register|open.not_running.not_started"), states(processId));
	}

	/**
	 * Drops the activity Id from each row, so the comparison does not depend on generated Ids.
	 */
	private static List<String> states(String processId) throws Exception {
		return activities(processId).stream().map(row -> row.substring(row.indexOf('|') + 1)).toList();
	}
}
