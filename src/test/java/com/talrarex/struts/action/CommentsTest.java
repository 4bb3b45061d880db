package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Task comments (AddComment.do, DeleteComment.do) and the process comments list (ShowComments.do).
 */
class CommentsTest extends WebAppTestBase {

	@Test
	void commentIsAddedListedAndDeleted() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> added = post("/AddComment.do", Map.of("processId", processId, "activityId", activityId,
				"comment", "see www.example.com <now>"));
		assertEquals(200, added.statusCode());
		assertTrue(added.body().contains("see <a href=\"http://www.example.com\">www.example.com</a> &lt;now&gt;"), added.body());
		Matcher delete = Pattern.compile("href=\"([^\"]*DeleteComment\\.do[^\"]*)\"").matcher(added.body());
		assertTrue(delete.find(), added.body());

		HttpResponse<String> history = get("/ShowComments.do?processId=" + processId + "&activityId=" + activityId + "&history=1");
		assertTrue(history.body().contains("www.example.com</a> &lt;now&gt;"), history.body());
		assertFalse(history.body().contains("DeleteComment.do?"), history.body());

		HttpResponse<String> deleted = get(delete.group(1).replace("&amp;", "&"));
		assertEquals(200, deleted.statusCode());
		assertFalse(deleted.body().contains("example.com"), deleted.body());
	}
}
