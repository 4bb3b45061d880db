/*
 * Starts an order process as admin and takes the id of its first activity from the id|name|state
 * row. The assignment listing of the process must name that activity with assignee Administrator.
 * Then the activity is accepted with an empty action name and context, after which its status
 * history must contain SUCCESSFUL.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The assignments of a process's activities (/api/activity/assignments) and the status history of an activity
 * (/api/activity/statuses) after it was accepted.
 */
class ActivityAssignmentsControllerTest extends WebAppTestBase {

	@Test
	void assignmentsAndStatusHistoryAreListed() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> assignments = get("/api/activity/assignments?processId=" + processId);
		assertEquals(200, assignments.statusCode(), assignments.body());
		assertTrue(assignments.body().contains(activityId) && assignments.body().contains("\"assignees\":\"Administrator\""), assignments.body());

		// The accept response is not checked; the status history read below shows whether the
		// accept went through.
		postJson("/api/activities/accept", "{\"processId\":\"" + processId + "\",\"activityId\":\"" + activityId
				+ "\",\"actionName\":\"\",\"contextMap\":{}}");
		HttpResponse<String> statuses = get("/api/activity/statuses?processId=" + processId + "&activityId=" + activityId);
		assertEquals(200, statuses.statusCode(), statuses.body());
		assertTrue(statuses.body().contains("SUCCESSFUL"), statuses.body());
	}
}
