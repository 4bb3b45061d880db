/*
 * Exercises document class administration end to end against the running program: the Struts
 * screens that add, edit, change, delete, list indexes and reorder classes, and the JSON API under
 * /api/documents/classes. Each test names its classes with the inherited suffix so runs sharing
 * one database do not collide. Requests go through the inherited get, post, postJson and send
 * helpers, and results are checked twice: in the response body or status, and in the pm_docclasses
 * rows read back through docClassId and id.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Document classes screen (DocClasses, AddDocClass, EditDocClass, ChangeDocClass, DeleteDocClass), archive
 * admin of classes and indexes (Indecies, MoveUpDocClass), document classes API (/api/documents/classes) and
 * document-class mapping (DocumentClassMapper behind the API).
 */
class DocumentClassesTest extends DocumentClassTestBase {

	@Test
	void documentClassIsAddedEditedChangedAndDeletedThroughTheScreens() throws Exception {
		// Every name carries the suffix, so a class left over from an earlier run cannot make the
		// add fail as a taken name.
		String name = "class" + suffix;
		HttpResponse<String> added = addDocClass(name, true);
		assertTrue(added.body().contains("messageType: success"), added.body());
		Long id = docClassId(name);
		assertNotNull(id);
		assertEquals(200, get("/DocClasses.do").statusCode());
		assertEquals(200, get("/EditDocClass.do?docClassId=" + id).statusCode());

		// Field names are the ones the ChangeDocClass form posts, spelling included; directoryName
		// carries the directory id, not its name.
		Map<String, String> change = new HashMap<>(Map.of("docclassId", id.toString(), "docclassName", name + "b",
				"docclassDescr", "changed", "directoryName", directoryId.toString(), "expireDocumentType", "none",
				"docclassEncoding", "false", "docclassComperssing", "false", "docclassIndexing", "true", "maxFileSize", "2"));
		HttpResponse<String> changed = post("/ChangeDocClass.do", change);
		assertTrue(changed.body().contains("messageType: success"), changed.body());
		// The id is unchanged under the new name, so ChangeDocClass updated the existing row
		// rather than adding another.
		assertEquals(id, docClassId(name + "b"));
		// The stored maximum is the posted value times 1024: maxFileSize "2" becomes 2048 in
		// max_file_size.
		assertEquals(2048L, id("select max_file_size from pm_docclasses where id = ?", id));

		HttpResponse<String> deleted = get("/DeleteDocClass.do?docClassId=" + id);
		assertTrue(deleted.body().contains("messageType: success"), deleted.body());
		assertNull(docClassId(name + "b"));
	}

	@Test
	void addDocClassRefusesATakenNameAndAClassWithoutDirectory() throws Exception {
		// The first add only prepares the taken name; its result is not checked here.
		addDocClass("taken" + suffix, false);
		HttpResponse<String> taken = addDocClass("taken" + suffix, false);
		assertTrue(taken.body().contains("messageType: error"), taken.body());
		directoryId = -1L;
		HttpResponse<String> noDirectory = post("/AddDocClass.do", Map.of("docclassName", "nodir" + suffix,
				"expireDocumentType", "none", "docclassEncoding", "false", "maxFileSize", "0"));
		// The post carries no directoryName at all, and the screen must report an error instead of
		// storing a class.
		assertTrue(noDirectory.body().contains("messageType: error"), noDirectory.body());
		assertNull(docClassId("nodir" + suffix));
		// A count of 1 shows the refused second add wrote no duplicate row.
		assertEquals(1L, id("select count(*) from pm_docclasses where name = ?", "taken" + suffix));
	}

	@Test
	void indexesPageAndMoveUpShowAndReorderTheClasses() throws Exception {
		Long first = newDocClass("first" + suffix);
		Long second = newDocClass("second" + suffix);
		newIndex(first, "idx" + suffix, "string");
		HttpResponse<String> indexes = get("/Indecies.do?docclassId=" + first);
		assertTrue(indexes.body().contains("docClassName: first" + suffix), indexes.body());

		// Both classes come from newDocClass one after the other, and the assertions below expect
		// their order ids to be adjacent.
		long before = id("select order_id from pm_docclasses where id = ?", second);
		get("/MoveUpDocClass.do?docClassId=" + second);
		// Moving up swaps the two order ids: if second had order_id 5 and first 4, second ends at
		// 4 and first at 5.
		assertEquals(before - 1, id("select order_id from pm_docclasses where id = ?", second));
		assertEquals(before, id("select order_id from pm_docclasses where id = ?", first));
	}

	@Test
	void documentClassesApiAddsChangesListsReadsAndDeletesAClass() throws Exception {
		HttpResponse<String> created = postJson("/api/documents/classes", classJson("api" + suffix, "d"));
		assertEquals(200, created.statusCode(), created.body());
		Long id = docClassId("api" + suffix);
		String one = get("/api/documents/classes/" + id).body();
		assertTrue(one.contains("\"name\":\"api" + suffix + "\""), one);
		// The read may carry the directory either as a flat directoryId or as a nested object with
		// an id, and either form passes.
		assertTrue(one.contains("\"directoryId\":" + directoryId) || one.contains("\"id\":" + directoryId), one);
		HttpResponse<String> patched = send("PATCH", "/api/documents/classes/" + id, classJson("api" + suffix, "patched"));
		assertEquals(200, patched.statusCode(), patched.body());
		assertTrue(get("/api/documents/classes/" + id).body().contains("\"description\":\"patched\""));
		String all = get("/api/documents/classes/all?limit=1000").body();
		assertTrue(all.contains("\"name\":\"api" + suffix + "\""), all);
		assertTrue(get("/api/documents/expirationTypes").body().contains("\"name\""));

		HttpResponse<String> deleted = send("DELETE", "/api/documents/classes/" + id, null);
		assertEquals(200, deleted.statusCode(), deleted.body());
		assertNull(docClassId("api" + suffix));
		// Once the class is gone, reading its id answers 400, not 404.
		assertEquals(400, get("/api/documents/classes/" + id).statusCode());
	}

	@Test
	void classesForUploadAreListedWithTheDefaultSourceAndWithEachSource() throws Exception {
		String name = "\"name\":\"upload" + suffix + "\"";
		newDocClass("upload" + suffix);
		// The empty query checks the default source; the others name each rightType in turn.
		for (String query : new String[] {"", "?rightType=ALL", "?rightType=PROCESS", "?rightType=ARCHIVE"}) {
			HttpResponse<String> classes = get("/api/documents/classes" + query);
			assertEquals(200, classes.statusCode(), query + classes.body());
			// The upload listing must include the class but leave out any directory field.
			assertTrue(classes.body().contains(name) && !classes.body().contains("\"directory\""), classes.body());
		}
		// The form panel's endpoint, asked for classes the user may add to, with and without an
		// explicit upload source.
		String panel = "/api/form/documents/getDocumentClasses?documentClassRight=ADD&processDefId=none";
		for (String source : new String[] {"", "&uploadSource=PROCESS"}) {
			HttpResponse<String> classes = get(panel + source);
			assertEquals(200, classes.statusCode(), source + classes.body());
			assertTrue(classes.body().contains(name), classes.body());
		}
	}

	/** A class as the classes page sends it. */
	private String classJson(String name, String description) {
		// Builds the body as the classes page sends it: a 1 MB limit, a 30-day expiry, indexing
		// on, and the directory held in the test's directoryId field.
		return "{\"name\":\"" + name + "\",\"description\":\"" + description + "\",\"maxFileSizeMb\":1,"
				+ "\"expirationType\":\"DAY_COUNT\",\"expiration\":\"30\",\"directoryId\":" + directoryId
				+ ",\"indexing\":true,\"encoding\":false,\"compressing\":false,\"keyLength\":0,\"logicalConnection\":\"AND\","
				+ "\"iconName\":\"folder\",\"iconColor\":\"#000000\"}";
	}
}
