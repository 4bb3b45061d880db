/*
 * Posts a process package to the form preview as admin, then checks the rendered page. The page
 * must name the package's process, echo the activity id from the posted context map, and print a
 * uuid. The test then confirms that the package cache holds an entry under that uuid.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.datachooser.ChooserTasks;
import com.valdador.pwfl.xpdl.PackageCacheService;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The designer's form preview (/ActivityFormPreview.do): the posted package is kept in the package cache under a
 * new uuid and the activity's form is built from it.
 */
class ActivityFormPreviewActionTest extends WebAppTestBase {

	@Test
	void thePreviewShowsTheFormOfThePostedPackage() throws Exception {
		login("admin", "enhydra");
		HttpResponse<String> page = post("/ActivityFormPreview.do", Map.of("packageId", "th_preview",
				"processDefId", "th_preview_process", "activityDefId", "pick", "activityName", "Pick a colour",
				"xpdl", ChooserTasks.xpdl("th_preview"), "contextMap", "{\"ActivityId\":\"a1\"}"));

		// Each assertion passes the body as its message, so a failure shows the page that the
		// server rendered.
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("processName: Chooser process"), page.body());
		assertTrue(page.body().contains("activityId: a1"), page.body());
		// Picks out the 36-character lower-case hex-and-dash uuid printed on the page.
		// UUID.fromString below fails the test if that text is not a valid uuid.
		Matcher uuid = Pattern.compile("uuid: ([0-9a-f-]{36})").matcher(page.body());
		assertTrue(uuid.find(), page.body());
		assertNotNull(SpringContext.getBean(PackageCacheService.class).get(UUID.fromString(uuid.group(1))));
	}
}
