/*
 * Takes one task comment through its whole life over HTTP. It starts a process, takes the id of
 * its first activity, then adds a comment, reads it back, exports it to PDF and deletes it. The
 * add call returns the comment id in its message, and the delete call needs that id, so the steps
 * must run in this order.
 */
package com.valdador.pwfl.form.web.controller;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Task comments through /api/form/comments (add, get, export to PDF, delete) and the process comments
 * service (CommentServiceImpl) that they create, list and delete through.
 */
class CommentsControllerTest extends WebAppTestBase {

	@Test
	void commentIsAddedListedExportedAndDeleted() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		// Each row from activities is "id|definition|state"; the part before the first "|" is the
		// activity id.
		String activityId = activities(processId).get(0).split("\\|")[0];
		String query = "?processId=" + processId + "&activityId=" + activityId;

		HttpResponse<String> added = post("/api/form/comments/add", Map.of("processId", processId, "activityId", activityId,
				"comment", "checked by phone"));
		// Captures the numeric comment id from the message field of a successful add response.
		Matcher id = Pattern.compile("\"success\":true.*\"message\":\"(\\d+)\"").matcher(added.body());
		assertTrue(id.find(), added.body());

		assertTrue(get("/api/form/comments/get" + query).body().contains("checked by phone"));

		HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/form/comments/exportToPdf" + query
				+ "&property=date&direction=ASC")).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, pdf.statusCode());
		// The export is checked only by its first four bytes, the PDF header.
		assertEquals("%PDF", new String(pdf.body(), 0, 4));

		HttpResponse<String> deleted = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/form/comments/delete/" + id.group(1)))
				.DELETE().build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(deleted.body().contains("\"success\":true"), deleted.body());
		// After the delete, the same listing must no longer contain the text.
		assertFalse(get("/api/form/comments/get" + query).body().contains("checked by phone"));
	}
}
