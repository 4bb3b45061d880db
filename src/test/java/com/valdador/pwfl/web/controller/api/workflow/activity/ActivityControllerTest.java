/*
 * Starts an order process as admin and works on its first activity, whose id is the part before
 * the first bar of an OpenTasks row. One test reads the activity and the opened list, then walks
 * it through suspend, resume and abort, checking the state column of the row after each step, and
 * finally suspends the closed activity. The other test saves a context holding a null value and
 * reads the context back.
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
 * The open activities of a process and one activity through /api/activities: get, suspend, resume and abort an open activity of a running process;
 * suspending a closed one only informs; a saved context may hold an empty value.
 */
class ActivityControllerTest extends WebAppTestBase {

	@Test
	void activityIsReadSuspendedResumedAndAborted() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> activity = get("/api/activities/" + processId + "/" + activityId);
		assertEquals(200, activity.statusCode(), activity.body());
		assertTrue(activity.body().contains(activityId), activity.body());
		HttpResponse<String> opened = get("/api/activities/opened?processId=" + processId);
		assertEquals(200, opened.statusCode(), opened.body());
		// The opened list must name the activity and the process name Order process.
		assertTrue(opened.body().contains("\"activityId\":\"" + activityId + "\"") && opened.body().contains("Order process"),
				opened.body());

		// Suspend, resume and abort are all GET calls sharing this query string.
		String query = "?processId=" + processId + "&activityId=" + activityId;
		HttpResponse<String> suspended = get("/api/activities/suspend" + query);
		assertTrue(suspended.body().contains("SUCCESS"), suspended.body());
		// States traced: not_started, then suspended, then back to not_started, then
		// closed.aborted.
		assertEquals(activityId + "|register|open.not_running.suspended", activities(processId).get(0));

		HttpResponse<String> resumed = get("/api/activities/resume" + query);
		assertTrue(resumed.body().contains("SUCCESS"), resumed.body());
		assertEquals(activityId + "|register|open.not_running.not_started", activities(processId).get(0));

		HttpResponse<String> aborted = get("/api/activities/abort" + query);
		assertTrue(aborted.body().contains("SUCCESS"), aborted.body());
		assertEquals(activityId + "|register|closed.aborted", activities(processId).get(0));

		HttpResponse<String> closed = get("/api/activities/suspend" + query);
		// Suspending an activity that is already aborted answers INFO instead of SUCCESS.
		assertTrue(closed.body().contains("INFO"), closed.body());
	}

	@Test
	void contextWithAnEmptyValueIsSaved() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> saved = postJson("/api/activities/save", "{\"processId\":\"" + processId + "\",\"activityId\":\""
				+ activityId + "\",\"contextMap\":{\"customer\":null,\"amount\":7}}");
		assertEquals(200, saved.statusCode(), saved.body());
		HttpResponse<String> context = get("/api/activities/context?processId=" + processId + "&activityId=" + activityId);
		assertTrue(context.body().contains("\"amount\":7"), context.body());
	}
}
