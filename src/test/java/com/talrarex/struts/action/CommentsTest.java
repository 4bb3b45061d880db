/*
 * Tests task comments through the web actions. Admin starts an order process, then adds a comment
 * to its first open task; the response is scanned for the rendered text and a delete link. The
 * history view is checked to omit delete links. For the other-user case, the stored comment is
 * reassigned in the database before a delete is attempted.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Task comments (AddComment.do, DeleteComment.do, which deletes only the user's own) and the process comments list
 * (ShowComments.do).
 */
class CommentsTest extends WebAppTestBase {

	@Test
	void commentIsAddedListedAndDeleted() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		// The activity id is the part of the first open task before "|".
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> added = post("/AddComment.do", Map.of("processId", processId, "activityId", activityId,
				"comment", "see www.example.com <now>"));
		assertEquals(200, added.statusCode());
		assertTrue(added.body().contains("see <a href=\"http://www.example.com\">www.example.com</a> &lt;now&gt;"), added.body());
		// Captures the delete link's href. Its query string is still HTML-escaped, so it is
		// unescaped before use.
		Matcher delete = Pattern.compile("href=\"([^\"]*DeleteComment\\.do[^\"]*)\"").matcher(added.body());
		assertTrue(delete.find(), added.body());

		HttpResponse<String> history = get("/ShowComments.do?processId=" + processId + "&activityId=" + activityId + "&history=1");
		assertTrue(history.body().contains("www.example.com</a> &lt;now&gt;"), history.body());
		// The history view (history=1) lists the comment without any delete link.
		assertFalse(history.body().contains("DeleteComment.do?"), history.body());

		// Turns &amp; back into &, so the query parameters reach the server as separate pairs.
		HttpResponse<String> deleted = get(delete.group(1).replace("&amp;", "&"));
		assertEquals(200, deleted.statusCode());
		// The page after deleting no longer contains the comment's link text.
		assertFalse(deleted.body().contains("example.com"), deleted.body());
	}

	@Test
	void anotherUsersCommentIsNotDeleted() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];
		post("/AddComment.do", Map.of("processId", processId, "activityId", activityId, "comment", "their comment"));
		String commentId;
		// Reassigns the process's comment to user jan, and RETURNING gives back its id. The single
		// comment means rows.next finds exactly one row.
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("update pm_comments set userid = ? where processid = ? returning id")) {
			ps.setString(1, "jan");
			ps.setString(2, processId);
			try (ResultSet rows = ps.executeQuery()) {
				rows.next();
				commentId = rows.getString(1);
			}
		}

		// Admin asks to delete jan's comment, and the page still shows it.
		HttpResponse<String> kept = get("/DeleteComment.do?processId=" + processId + "&activityId=" + activityId + "&commentId=" + commentId);
		assertTrue(kept.body().contains("their comment"), kept.body());
	}
}
