package com.valdador.pwfl.form.web.controller.sequential;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * And stepping through the activities of a view or of the user's task list (form/sequential). The
 * feature needs the licence feature "sequential-activity"; the program runs unlicensed, so it is refused: the
 * feature reads as disabled and there is never a next or previous activity.
 */
class SequentialActivityControllerTest extends WebAppTestBase {

	@Test
	void withoutTheLicenceFeatureThereIsNoNextOrPreviousActivity() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String register = activities(processId).get(0).split("\\|")[0];

		assertEquals("false", get("/api/form/sequential/enabled").body());
		HttpResponse<String> next = post("/api/form/sequential/next",
				Map.of("processId", processId, "activityId", register, "acceptanceSource", "user_activities"));
		assertTrue(next.body().startsWith("{\"exists\":false"), next.body());
		HttpResponse<String> previous = post("/api/form/sequential/previous", Map.of("processId", processId,
				"activityId", register, "viewId", "1", "acceptanceSource", "view"));
		assertTrue(previous.body().startsWith("{\"exists\":false"), previous.body());

		HttpResponse<String> invalidated = client.send(HttpRequest
				.newBuilder(URI.create(baseUrl + "/api/form/sequential/view/1/invalidate?acceptanceSource=view"))
				.method("PATCH", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(invalidated.body().contains("\"success\":true"), invalidated.body());
	}
}
