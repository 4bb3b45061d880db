/*
 * Checks the link between an archive document and a workflow task over HTTP. A file is uploaded
 * into a fresh class, an order process is started through OpenTasks and its first activity is
 * taken. The screen actions then attach and detach the file, and attachments counts rows in
 * pm_activity_documents after each step. While attached, the form panel, the process-wide list and
 * the activity API must all show the file.
 */
package com.valdador.pwfl.archive.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.workflow.activity.transfer.OpenTasks;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Attaching an archive document to a task and detaching it (AddDocumentToProcess,
 * DeleteDocumentFromProcess) and the task documents panel (/api/form/documents get, attachedToProcess), the activity's documents
 * (/api/documents/activity).
 */
class TaskDocumentsTest extends ArchiveFixture {

	@Test
	void archiveDocumentIsAttachedToTheTaskAndDetachedAgain() throws Exception {
		createDocumentClass(false);
		Long fileId = uploadDocument("E5", "attached.txt", "attached content", false);
		String processId = OpenTasks.startOrder(home, "admin");
		// Each activities entry holds the activity id before a "|"; the first entry's id is used.
		String activityId = OpenTasks.activities(processId).get(0).split("\\|")[0];
		String query = "?fileId=" + fileId + "&processId=" + processId + "&activityId=" + activityId;

		// Attaching and detaching are both plain GETs carrying the same fileId, processId and
		// activityId.
		assertEquals(200, get("/AddDocumentToProcess.do" + query).statusCode());
		assertEquals(1L, attachments(fileId));
		String panel = get("/api/form/documents/get?processId=" + processId + "&activityId=" + activityId
				+ "&isHistory=false").body();
		assertTrue(panel.contains("attached.txt"), panel);
		String attached = get("/api/form/documents/attachedToProcess?processId=" + processId).body();
		// The comma after the id keeps a longer id, e.g. 123 for 12, from matching.
		assertTrue(attached.contains("\"fileId\":" + fileId + ","), attached);
		HttpResponse<String> listed = get("/api/documents/activity?processId=" + processId + "&activityId=" + activityId);
		assertEquals(200, listed.statusCode(), listed.body());
		assertTrue(listed.body().contains("\"fileName\":\"attached.txt\"") && listed.body().contains("\"attacher\":\"admin\""),
				listed.body());

		assertEquals(200, get("/DeleteDocumentFromProcess.do" + query).statusCode());
		assertEquals(0L, attachments(fileId));

		// attached to the task again, then detached from the whole process through the API
		get("/AddDocumentToProcess.do" + query);
		// This DELETE names only file and process, no activity, yet the task's row goes too.
		HttpResponse<String> detached = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/documents/" + fileId
				+ "/" + processId)).DELETE().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, detached.statusCode(), detached.body());
		assertEquals(0L, attachments(fileId));
	}

	/**
	 * Counts the file's rows across all processes, so 1 is expected after an attach and 0 after
	 * each detach.
	 */
	private static Long attachments(Long fileId) throws Exception {
		return queryLong("select count(*) from pm_activity_documents where fileid = ?", fileId);
	}
}
