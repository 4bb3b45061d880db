/*
 * Checks over HTTP that the process history page and the history detail of one activity render for
 * a fresh order process started by the admin. Each test logs in, starts the process through the
 * shared helper and then looks for labelled values in the page body. Each expected value ends at
 * "<", so an id that is only a prefix of a longer one cannot match.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Process history (ShowProcessHistory.do) and the history detail of one of its activities
 * (ShowDetailHistory.do).
 */
class ProcessHistoryTest extends WebAppTestBase {

	@Test
	void processHistoryIsShown() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");

		HttpResponse<String> history = get("/ShowProcessHistory.do?ProcessId=" + processId + "&tasks=true");
		assertEquals(200, history.statusCode());
		assertTrue(history.body().contains("processId: " + processId + "<"), history.body());
		assertTrue(history.body().contains("procName: Order process<"), history.body());
		assertTrue(history.body().contains("<td>Register order</td>"), history.body());
	}

	@Test
	void activityHistoryDetailIsShown() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		// The activity entries are pipe-separated with the activity id first, and only the first
		// entry is used.
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> detail = get("/ShowDetailHistory.do?ProcessId=" + processId + "&histActivityId=" + activityId);
		assertEquals(200, detail.statusCode());
		assertTrue(detail.body().contains("activityId: " + activityId + "<"), detail.body());
		assertTrue(detail.body().contains("activityDefId: register<"), detail.body());
	}
}
