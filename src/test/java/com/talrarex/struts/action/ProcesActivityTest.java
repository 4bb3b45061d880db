/*
 * Starts an order process as admin and opens the task form for its first activity. Saving that
 * form must leave the activity open.running. Without a session, a username query parameter must
 * still lead to the login page, and no session may result.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Opening the task form (ProcesActivity.do) and saving it (SaveActivityForm.do), which starts the activity for
 * its user.
 */
class ProcesActivityTest extends WebAppTestBase {

	@Test
	void taskFormOpensAndIsSaved() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		// activities() entries read id|definitionId|state, as the last assertion shows; the id is
		// the part before the first |.
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> task = get("/ProcesActivity.do?processKey=" + processId + "&activityId=" + activityId);
		assertEquals(200, task.statusCode());
		assertTrue(task.body().contains("activityDefId: register<"), task.body());

		HttpResponse<String> saved = post("/SaveActivityForm.do", Map.of("processId", processId, "activityId", activityId));
		assertEquals(200, saved.statusCode());
		assertTrue(saved.body().contains("activityDefId: register<"), saved.body());
		// After the save, the first activity keeps its id and definition and reads open.running.
		assertEquals(activityId + "|register|open.running", activities(processId).get(0));
	}

	@Test
	void aUserNameParameterDoesNotLogIn() throws Exception {
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> task = get("/ProcesActivity.do?processKey=" + processId + "&activityId=" + activityId + "&username=admin");
		assertEquals(302, task.statusCode());
		assertTrue(task.headers().firstValue("Location").orElse("").endsWith("/Login.do"), task.headers().toString());
		assertEquals(302, get("/Admin.do").statusCode());
	}
}
