/*
 * Tests document-class actions end to end: the action screens add, edit, rename and delete an
 * action, and the JSON actions API lists, creates, reads, exports and deletes them. Each test
 * makes its own document class through newDocClass and checks results in pm_docclass_actions with
 * the inherited id query. The action helper builds the screen form for a script action; tests copy
 * and adjust it, so it returns a mutable HashMap. One test checks that the source and type values
 * posted by the screens come back through the API and the CSV export as their API values and
 * English labels.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Document-class actions screen (AddAction, EditAction, ChangeAction, DeleteAction) and document-class
 * actions API (/api/documents/classes/{dc}/actions), with the action types the screens store.
 */
class DocumentClassActionsTest extends DocumentClassTestBase {

	@Test
	void actionIsAddedEditedChangedAndDeletedThroughTheScreens() throws Exception {
		Long docClass = newDocClass("act" + suffix);
		// docclassId is sent both in the query string and in the form.
		HttpResponse<String> added = post("/AddAction.do?docclassId=" + docClass, action(docClass, "script" + suffix));
		assertTrue(added.body().contains("messageType: success"), added.body());
		// Found by class and name; null if the action wasn't stored.
		Long action = actionId(docClass, "script" + suffix);

		HttpResponse<String> edit = get("/EditAction.do?actionId=" + action + "&docclassId=" + docClass);
		// The edit page shows the script stored from actionProcess as actionURL.
		assertTrue(edit.body().contains("actionURL: script.groovy"), edit.body());

		Map<String, String> change = action(docClass, "renamed" + suffix);
		// ChangeAction finds the row by actionId, so a rename must keep the same id.
		change.put("actionId", action.toString());
		assertEquals(200, post("/ChangeAction.do?docclassId=" + docClass + "&actionId=" + action, change).statusCode());
		// The same id under the new name shows an update in place, not a new row.
		assertEquals(action, actionId(docClass, "renamed" + suffix));

		// Deleting is done with a GET.
		HttpResponse<String> deleted = get("/DeleteAction.do?actionId=" + action + "&docclassId=" + docClass);
		assertTrue(deleted.body().contains("messageType: success"), deleted.body());
		assertNull(actionId(docClass, "renamed" + suffix));
	}

	@Test
	void addActionRefusesATakenNameAndAMissingType() throws Exception {
		Long docClass = newDocClass("dup" + suffix);
		post("/AddAction.do?docclassId=" + docClass, action(docClass, "taken" + suffix));
		// The name differs only in letter case and is still refused, so names are compared without
		// regard to case.
		HttpResponse<String> taken = post("/AddAction.do?docclassId=" + docClass, action(docClass, "TAKEN" + suffix));
		assertTrue(taken.body().contains("messageType: error"), taken.body());
		Map<String, String> noType = action(docClass, "notype" + suffix);
		// Without actionType the add is refused as well.
		noType.remove("actionType");
		assertTrue(post("/AddAction.do?docclassId=" + docClass, noType).body().contains("messageType: error"));
		// Exactly one row: only the first add was stored.
		assertEquals(1L, id("select count(*) from pm_docclass_actions where docclassid = ?", docClass));
	}

	@Test
	void actionsApiListsAddsReadsAndDeletesTheClassActions() throws Exception {
		Long docClass = newDocClass("api" + suffix);
		post("/AddAction.do?docclassId=" + docClass, action(docClass, "listed" + suffix));
		Long action = actionId(docClass, "listed" + suffix);
		String list = get("/api/documents/classes/" + docClass + "/actions").body();
		assertTrue(list.contains("\"total\":1") && list.contains("listed" + suffix), list);
		// The API body wraps source, type and value each in an object with a value field, unlike
		// the flat screen form.
		HttpResponse<String> created = postJson("/api/documents/classes/" + docClass + "/actions", "{\"name\":\"viaapi"
				+ suffix + "\",\"source\":{\"value\":\"NEW_DOCUMENT_IN_ARCHIVE\"},\"type\":{\"value\":\"RUN_SCRIPT\"},"
				+ "\"value\":{\"value\":\"other.groovy\"},\"invokeForNewVersion\":false}");
		assertEquals(200, created.statusCode(), created.body());
		// The API-made action brings the total to 2.
		assertTrue(get("/api/documents/classes/" + docClass + "/actions").body().contains("\"total\":2"));
		String one = get("/api/documents/classes/" + docClass + "/actions/" + action).body();
		assertTrue(one.contains("listed" + suffix), one);
		// The sources endpoint lists NEW_DOCUMENT_IN_ARCHIVE among the available sources.
		assertTrue(get("/api/documents/classes/" + docClass + "/actions/sources").body().contains("NEW_DOCUMENT_IN_ARCHIVE"));

		// A null JSON body is sent as no body.
		HttpResponse<String> deleted = send("DELETE", "/api/documents/classes/" + docClass + "/actions/" + action, null);
		assertEquals(200, deleted.statusCode(), deleted.body());
		assertNull(actionId(docClass, "listed" + suffix));
	}

	@Test
	void screenMadeActionsAreListedAndExportedThroughTheApi() throws Exception {
		Long docClass = newDocClass("types" + suffix);
		post("/AddAction.do?docclassId=" + docClass, action(docClass, "script" + suffix));
		Map<String, String> rewrite = action(docClass, "rewrite" + suffix);
		// Overrides the source, type and process of the base form for the second action.
		rewrite.putAll(Map.of("actionSource", "Dodanie_nowego_dokumentu_z_poziomu_procesu", "actionType",
				"rewriteIdxFromProcessToDoc", "actionProcess", "pkg#proc"));
		post("/AddAction.do?docclassId=" + docClass, rewrite);

		HttpResponse<String> list = get("/api/documents/classes/" + docClass + "/actions");
		assertEquals(200, list.statusCode(), list.body());
		// The screen's runScript is listed as RUN_SCRIPT, and the second action with exactly the
		// value and label asserted here.
		assertTrue(list.body().contains("\"type\":{\"name\":\"Running a script\",\"value\":\"RUN_SCRIPT\"}") && list.body()
				.contains("\"type\":{\"name\":\"Copying indexes from the process to the document\",\"value\":\"REWRITE_IDX_FROM_DOC_TO_PROCESS\"}"),
				list.body());
		HttpResponse<String> export = get("/api/documents/classes/" + docClass + "/actions/export/csv");
		assertEquals(200, export.statusCode(), export.body());
		// Each CSV row is name, source label, type label and value, comma separated.
		assertTrue(export.body().contains("script" + suffix + ",Adding a new document in the archive,Running a script,script.groovy"),
				export.body());
	}

	/**
	 * Defaults: archive source, runScript type, script.groovy as the action's value and
	 * invokeForNewVersion true.
	 */
	private static Map<String, String> action(Long docClass, String name) {
		return new HashMap<>(Map.of("docclassId", docClass.toString(), "actionName", name,
				"actionSource", "Dodanie_nowego_dokumentu_z_poziomu_archiwum", "actionType", "runScript",
				"actionProcess", "script.groovy", "invokeForNewVersion", "true"));
	}

	private static Long actionId(Long docClass, String name) throws Exception {
		// null when the class has no action of that name.
		return id("select id from pm_docclass_actions where docclassid = ? and name = ?", docClass, name);
	}
}
