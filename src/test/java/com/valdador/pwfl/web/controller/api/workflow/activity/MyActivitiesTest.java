/*
 * Starts an order process as admin, then checks that the new activity appears in the open-activity
 * list and that the CSV export comes as export.csv and names the activity Register order.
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
 * Task inbox lists and exports: the user's open activities through /api/activities/my/open and their CSV export.
 */
class MyActivitiesTest extends WebAppTestBase {

	@Test
	void openActivitiesAreListedAndExported() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		// A limit of 100000 keeps the new activity on the single page requested, however many
		// older tasks the user has.
		HttpResponse<String> list = get("/api/activities/my/open?start=0&limit=100000");
		assertEquals(200, list.statusCode(), list.body());
		assertTrue(list.body().contains(activityId), list.body());

		// Sorted by start time, newest first; the status, the file name in Content-Disposition and
		// the activity name in the body are checked.
		HttpResponse<String> export = get("/api/activities/my/open/export/csv?sortBy=actstarttime&sortDirection=DESC");
		assertEquals(200, export.statusCode(), export.body());
		assertTrue(export.headers().firstValue("Content-Disposition").orElse("").contains("export.csv"));
		assertTrue(export.body().contains("Register order"), export.body());
	}
}
