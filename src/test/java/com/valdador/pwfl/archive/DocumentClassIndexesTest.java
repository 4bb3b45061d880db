/*
 * Tests document-class indexes: they are added through the index API, shown and deleted on the
 * index screens, and listed, read, updated and checked for duplicate names through the API. Adding
 * an index also adds a column to the class's own index table, named idx000 plus the index id in
 * table pm_idx000 plus the class id, which column() checks in information_schema. Deleting an
 * index is refused while an action of the class refers to it.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Document-class indexes screen (AddingNewIndex, EditIndex, DeleteIndex with its usage check),
 * document-class indexes API (/api/documents/classes/{dc}/indices) and class-index finder
 * (DocumentClassIndexServiceImpl behind both).
 */
class DocumentClassIndexesTest extends DocumentClassTestBase {

	@Test
	void indexIsAddedByTheApiWithItsColumnEditedOnItsPageAndDeleted() throws Exception {
		Long docClass = newDocClass("ix" + suffix);
		assertTrue(get("/AddingNewIndex.do?docclassId=" + docClass).body().contains("docclassId: " + docClass));
		Long index = newIndex(docClass, "number" + suffix, "integer");
		// E.g. index 42 in class 7 gives column idx00042 in table pm_idx0007; a count of 1 means
		// it exists.
		assertEquals(1L, column(docClass, "idx000" + index));

		HttpResponse<String> edit = get("/EditIndex.do?docclassId=" + docClass + "&indexId=" + index);
		assertTrue(edit.body().contains("number" + suffix) && edit.body().contains("integer"), edit.body());

		// The screen deletes with a GET.
		HttpResponse<String> deleted = get("/DeleteIndex.do?docclassId=" + docClass + "&indexId=" + index);
		assertTrue(deleted.body().contains("messageType: success"), deleted.body());
		assertNull(id("select id from pm_docclass_indexes where id = ?", index));
	}

	@Test
	void indexUsedByAClassActionCannotBeDeleted() throws Exception {
		Long docClass = newDocClass("used" + suffix);
		Long index = newIndex(docClass, "used" + suffix, "string");
		// values maps the index id to a process variable as "id=var1", so the action refers to the
		// index.
		post("/AddAction.do?docclassId=" + docClass, Map.of("docclassId", docClass.toString(), "actionName", "a" + suffix,
				"actionSource", "Dodanie_nowego_dokumentu_z_poziomu_procesu",
				"actionType", "Przepisanie_indeksow_z_procesu_do_dokumentu", "actionProcess", "pkg#proc",
				"values", index + "=var1", "invokeForNewVersion", "false"));
		HttpResponse<String> refused = get("/DeleteIndex.do?docclassId=" + docClass + "&indexId=" + index);
		// The delete is refused and the index row stays.
		assertTrue(refused.body().contains("messageType: error"), refused.body());
		assertNotNull(id("select id from pm_docclass_indexes where id = ?", index));
	}

	@Test
	void indexApiListsReadsUpdatesAndRefusesADuplicateName() throws Exception {
		Long docClass = newDocClass("api" + suffix);
		Long index = newIndex(docClass, "name" + suffix, "string");
		// A second index, of list type, so the page total is 2.
		newIndex(docClass, "other" + suffix, "list");

		String page = get("/api/documents/classes/" + docClass + "/indices?limit=10").body();
		assertTrue(page.contains("\"total\":2") && page.contains("\"name\":\"name" + suffix + "\""), page);
		// Indexes by class id with a nameTranslated field, which the test expects to equal the
		// plain name.
		String translated = get("/api/documents/indexes/" + docClass).body();
		assertTrue(translated.contains("\"nameTranslated\":\"other" + suffix + "\""), translated);

		// Changes the name, turns the type to list with values A and B, and adds one pattern; the
		// response echoes the values.
		HttpResponse<String> updated = postJson("/api/documents/classes/" + docClass + "/indices/update",
				"{\"id\":" + index + ",\"name\":\"renamed" + suffix + "\",\"type\":\"list\",\"values\":[\"A\",\"B\"],"
						+ "\"indexPatterns\":[{\"pattern\":\"x\",\"replace\":\"y\",\"isRegex\":false}]}");
		assertEquals(200, updated.statusCode(), updated.body());
		assertTrue(updated.body().contains("\"values\":[\"A\",\"B\"]"), updated.body());
		String read = get("/api/documents/classes/" + docClass + "/indices/" + index).body();
		assertTrue(read.contains("\"name\":\"renamed" + suffix + "\"") && read.contains("\"replace\":\"y\""), read);

		// other plus the suffix already exists in this class, so the add is a 400.
		HttpResponse<String> duplicate = postJson("/api/documents/classes/" + docClass + "/indices/add",
				"{\"name\":\"other" + suffix + "\",\"type\":\"string\"}");
		assertEquals(400, duplicate.statusCode(), duplicate.body());
		// An id 100000 above a fresh one is taken not to exist, giving a 400.
		assertEquals(400, get("/api/documents/classes/" + docClass + "/indices/" + (index + 100000)).statusCode());
	}

	/**
	 * Counts matching columns, so the result is 1 when the column exists and 0 when it doesn't.
	 */
	private static long column(Long docClass, String column) throws Exception {
		return id("select count(*) from information_schema.columns where table_name = ? and column_name = ?",
				"pm_idx000" + docClass, column);
	}
}
