/*
 * Starts two order processes as admin, takes the first activity of each and sends both as
 * processId and activityId pairs to the group accept endpoint. OpenTasks rows have the form
 * id|name|state, so splitting on the bar and taking part 0 yields the activity id. The same pairs
 * are sent twice: once without an action name, which must change nothing, and once with accept,
 * after which both processes have moved on.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Group accept (/api/activities/accept/all): the listed activities of two processes are accepted and their
 * processes move on; a request without an action name is refused.
 */
class AcceptAllActivityControllerTest extends WebAppTestBase {

	@Test
	void listedActivitiesAreAccepted() throws Exception {
		login("admin", "enhydra");
		String first = startOrder(home, "admin"), second = startOrder(home, "admin");
		String firstActivity = activities(first).get(0).split("\\|")[0], secondActivity = activities(second).get(0).split("\\|")[0];
		String pairs = "[{\"processId\":\"" + first + "\",\"activityId\":\"" + firstActivity + "\"},"
				+ "{\"processId\":\"" + second + "\",\"activityId\":\"" + secondActivity + "\"}]";

		HttpResponse<String> refused = postJson("/api/activities/accept/all", "{\"processIdActivityIdPairs\":" + pairs + "}");
		// Without acceptButtonActionName the server answers 500, and the first activity is still
		// open and not started.
		assertEquals(500, refused.statusCode(), refused.body());
		assertEquals(firstActivity + "|register|open.not_running.not_started", activities(first).get(0));

		HttpResponse<String> accepted = postJson("/api/activities/accept/all", "{\"processIdActivityIdPairs\":" + pairs
				+ ",\"acceptButtonActionName\":\"accept\"}");
		assertEquals(200, accepted.statusCode(), accepted.body());
		for (String processId : List.of(first, second)) {
			List<String> rows = activities(processId);
			assertEquals(2, rows.size(), rows.toString());
			// After acceptance each process has register completed and approve open; the id part
			// is cut off each row because the id of the new approve activity is not known here.
			assertEquals(List.of("register|closed.completed", "approve|open.not_running.not_started"),
					rows.stream().map(row -> row.substring(row.indexOf('|') + 1)).toList());
		}
	}
}
