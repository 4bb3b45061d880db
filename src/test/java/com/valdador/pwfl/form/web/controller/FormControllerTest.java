/*
 * Drives the task form endpoints as the administrator over HTTP and checks their effect on the
 * process. Save must store a field in the activity context. Accept must complete the task and open
 * the next one. A combo-box value outside its list must be refused both by validation and by
 * accept. The preview must apply that check to a package sent as XPDL text, and requests lacking
 * ids must name the missing id.
 */
package com.valdador.pwfl.form.web.controller;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.form.datachooser.ChooserTasks;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The task form: save, accept, acceptance preview and combo-box validation through FormController (/api/form).
 */
class FormControllerTest extends WebAppTestBase {

	/**
	 * Each test calls /api/form, which needs a logged-in session.
	 */
	@BeforeEach
	void logIn() throws Exception {
		login("admin", "enhydra");
	}

	@Test
	void savedValuesReachTheProcessAndAcceptanceCompletesTheTask() throws Exception {
		String processId = startOrder(home, "admin");
		String register = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> saved = post("/api/form/save",
				Map.of("processId", processId, "activityId", register, "customer", "ACME"));
		assertTrue(saved.body().contains("\"success\":true"), saved.body());
		// The value is read back through the activity service, which shows that save wrote to the
		// process and did not only answer success.
		assertEquals("ACME", SpringContext.getBean(ActivityService.class).getActivityContext(processId, register)
				.get("customer"));

		HttpResponse<String> accepted = post("/api/form/accept",
				Map.of("processId", processId, "activityId", register, "actionName", "accept"));
		assertTrue(accepted.body().contains("\"success\":true"), accepted.body());
		assertTrue(accepted.body().contains("\"forwardUrl\":\""), accepted.body());
		List<String> rows = activities(processId);
		// Rows are "id|definition|state": the first task is now completed, and the second row is
		// an open "approve" task.
		assertEquals(register + "|register|closed.completed", rows.get(0));
		assertTrue(rows.get(1).startsWith(rows.get(1).split("\\|")[0] + "|approve|open."), rows.toString());

		// A second accept on the completed task must fail, and the answer names another user as
		// the reason.
		HttpResponse<String> again = post("/api/form/accept",
				Map.of("processId", processId, "activityId", register, "actionName", "accept"));
		assertTrue(again.body().contains("\"success\":false") && again.body().contains("another user"), again.body());
	}

	@Test
	void aComboBoxValueOutsideItsListIsRefusedAndBlocksAcceptance() throws Exception {
		String processId = ChooserTasks.startChooser(home, "admin");
		String pick = activities(processId).get(0).split("\\|")[0];

		// With checkForm "true", "M" is in the list and passes; "XL" fails, and errorCells lists
		// only "size".
		HttpResponse<String> good = post("/api/form/validateComboBoxes",
				Map.of("processId", processId, "activityId", pick, "checkForm", "true", "size", "M"));
		assertTrue(good.body().startsWith("{\"success\":true"), good.body());
		HttpResponse<String> bad = post("/api/form/validateComboBoxes",
				Map.of("processId", processId, "activityId", pick, "checkForm", "true", "size", "XL"));
		assertTrue(bad.body().contains("\"success\":false") && bad.body().contains("\"errorCells\":[\"size\"]"),
				bad.body());

		// Accept applies the same check: with "XL" it fails and the "pick" task stays open.
		HttpResponse<String> accepted = post("/api/form/accept",
				Map.of("processId", processId, "activityId", pick, "size", "XL"));
		assertTrue(accepted.body().contains("\"success\":false"), accepted.body());
		assertTrue(activities(processId).get(0).contains("|pick|open."), activities(processId).toString());
	}

	@Test
	void thePreviewChecksTheFormAgainstTheGivenPackage() throws Exception {
		// The preview takes the package XPDL and the definition ids in "#"-prefixed fields, so no
		// process is started; for the same form, "XL" is refused and "L" passes.
		String xpdl = ChooserTasks.xpdl("th_preview");
		HttpResponse<String> refused = post("/api/form/acceptPreview", Map.of("#xpdl", xpdl,
				"#processDefId", "th_preview_process", "#activityDefId", "pick", "size", "XL"));
		assertTrue(refused.body().contains("\"success\":false"), refused.body());
		HttpResponse<String> passed = post("/api/form/acceptPreview", Map.of("#xpdl", xpdl,
				"#processDefId", "th_preview_process", "#activityDefId", "pick", "size", "L"));
		assertTrue(passed.body().contains("\"success\":true"), passed.body());
	}

	@Test
	void missingIdsAreNamedInTheAnswer() throws Exception {
		// Only processId is sent, so the answer must name activityId; the preview below lacks
		// #processDefId and must name that.
		HttpResponse<String> saved = post("/api/form/save", Map.of("processId", "p1"));
		assertTrue(saved.body().contains("\"success\":false") && saved.body().contains(": activityId."),
				saved.body());
		HttpResponse<String> preview = post("/api/form/acceptPreview", Map.of("#activityDefId", "a"));
		assertTrue(preview.body().contains(":processDefId."), preview.body());
	}
}
