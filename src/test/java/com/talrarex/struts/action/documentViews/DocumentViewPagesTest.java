/*
 * Walks one document view through its pages for a process definition id made unique by nanoTime.
 * The list and add pages echo the id, an add succeeds, and an add with a non-numeric amount fails.
 * A change then updates the row and a delete leaves none. Outcomes are read from the messageType
 * in each response and checked with counts on pm_document_views.
 */
package com.talrarex.struts.action.documentViews;

import static com.valdador.pwfl.archive.DocumentSetRows.count;
import static com.valdador.pwfl.archive.DocumentSetRows.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Document views of a process: the views page (DocumentViews), the add form (AddingDocumentView), adding,
 * changing and deleting a view (AddDocumentView, ChangeDocumentView, DeleteDocumentView).
 */
class DocumentViewPagesTest extends WebAppTestBase {

	@Test
	void viewIsAddedChangedAndDeletedThroughThePages() throws Exception {
		login("admin", "enhydra");
		String procDefId = "proc" + System.nanoTime();
		assertTrue(get("/DocumentViews.do?procTypeId=" + procDefId).body().contains(procDefId));
		assertTrue(get("/AddingDocumentView.do?sProcDefId=" + procDefId).body().contains(procDefId));

		HttpResponse<String> added = post("/AddDocumentView.do", form(procDefId, "first", "2"));
		assertTrue(added.body().contains("messageType: success"), added.body());
		Long viewId = id("select id from pm_document_views where proc_def_id = ? and document_view_name = 'first'", procDefId);
		assertNotNull(viewId);

		// The amount "two" is not a number, so this add must report an error.
		HttpResponse<String> badAmount = post("/AddDocumentView.do", form(procDefId, "second", "two"));
		assertTrue(badAmount.body().contains("messageType: error"), badAmount.body());

		Map<String, String> change = form(procDefId, "renamed", "5");
		// The change form is the add form plus the id of the view to update.
		change.put("documentViewId", viewId.toString());
		HttpResponse<String> changed = post("/ChangeDocumentView.do", change);
		assertTrue(changed.body().contains("messageType: success"), changed.body());
		assertEquals(1, count("select count(*) from pm_document_views where id = ? and document_view_name = 'renamed'"
				+ " and amount = 5", viewId));

		HttpResponse<String> deleted = post("/DeleteDocumentView.do", Map.of("documentViewId", viewId.toString(),
				"procDefId", procDefId));
		assertTrue(deleted.body().contains("messageType: success"), deleted.body());
		// Counting by definition id also confirms that the failed add left no row.
		assertEquals(0, count("select count(*) from pm_document_views where proc_def_id = ?", procDefId));
	}

	private static Map<String, String> form(String procDefId, String name, String amount) {
		// The map is copied into a HashMap because Map.of is immutable and the change test adds
		// documentViewId. Optional fields are sent as empty strings, and is_descending is sent as
		// the checked-box value "on".
		Map<String, String> form = new HashMap<>(Map.of("document_view_name", name, "document_view_desc", "",
				"proc_def_id", procDefId, "task_def_id", "", "user_id", "", "doc_class_id", "", "is_descending", "on",
				"showOn", "FORM", "amount", amount, "regex", ""));
		return form;
	}
}
