/*
 * Covers associations between a parent and a child document class: created and updated through the
 * JSON API, read back, shown on the screens and deleted through a screen, plus the lookup that
 * links a parent document to child documents. Each association pairs a parent index with a child
 * index and lists child indexes to display; upsert builds that JSON with one pair and one
 * displayed index. Indexes come from newIndex and documents from the base class's document helper,
 * which writes the file, version and index-table rows directly. A second association of the same
 * pair is refused with 409.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Class associations screen (AssociatedClasses, AddingNewClassAssociation, EditClassAssociation,
 * DeleteClassAssociation), associations API (/api/documents/classes/.../associations), associations
 * service and association mapping (DocumentClassAssociationMapper).
 */
class DocumentClassAssociationsTest extends DocumentClassTestBase {

	@Test
	void associationIsAddedUpdatedListedAndDeleted() throws Exception {
		Long parent = newDocClass("parent" + suffix);
		Long child = newDocClass("child" + suffix);
		Long parentIndex = newIndex(parent, "p" + suffix, "string");
		Long childIndex = newIndex(child, "c" + suffix, "string");
		// A second child index, used only as the first displayed index so the update can be seen
		// to change it.
		Long shown = newIndex(child, "shown" + suffix, "string");
		assertTrue(get("/AddingNewClassAssociation.do?docclassId=" + parent).body().contains("docclassId: " + parent));

		HttpResponse<String> added = postJson("/api/documents/classes/associations", upsert(parent, child, parentIndex,
				childIndex, shown, ";"));
		assertEquals(200, added.statusCode(), added.body());
		// Looked up by parent, since this parent has a single association.
		Long association = id("select id from pm_docclass_associations where parent_docclassid = ?", parent);
		assertNotNull(association);

		HttpResponse<String> updated = send("PUT", "/api/documents/classes/associations/" + association,
				upsert(parent, child, parentIndex, childIndex, childIndex, "|"));
		assertEquals(200, updated.statusCode(), updated.body());
		String read = get("/api/documents/classes/" + parent + "/associations/" + association).body();
		assertTrue(read.contains("\"separator\":\"|\"") && read.contains("\"childClassName\":\"child" + suffix + "\""), read);
		// The displayed list is replaced, not appended to: one row, now pointing at childIndex.
		assertEquals(1L, id("select count(*) from pm_docclass_association_displayed where associationid = ?", association));
		assertEquals(childIndex, id("select indexid from pm_docclass_association_displayed where associationid = ?", association));
		String list = get("/api/documents/classes/" + parent + "/associations").body();
		assertTrue(list.contains("\"total\":1"), list);

		assertTrue(get("/AssociatedClasses.do?docclassId=" + parent).body().contains("docClassName: parent" + suffix));
		String edit = get("/EditClassAssociation.do?classAssociationId=" + association).body();
		assertTrue(edit.contains("docclassId: " + parent) && edit.contains("separator"), edit);

		// The screen deletes with a GET.
		HttpResponse<String> deleted = get("/DeleteClassAssociation.do?associationId=" + association);
		assertTrue(deleted.body().contains("messageType: success"), deleted.body());
		assertNull(id("select id from pm_docclass_associations where id = ?", association));
	}

	@Test
	void aSecondAssociationOfTheSamePairIsAConflict() throws Exception {
		Long parent = newDocClass("parent" + suffix);
		Long child = newDocClass("child" + suffix);
		Long parentIndex = newIndex(parent, "p" + suffix, "string");
		Long childIndex = newIndex(child, "c" + suffix, "string");
		postJson("/api/documents/classes/associations", upsert(parent, child, parentIndex, childIndex, childIndex, ";"));
		HttpResponse<String> again = postJson("/api/documents/classes/associations",
				upsert(parent, child, parentIndex, childIndex, childIndex, ";"));
		// The repeat is a 409 and the count stays at one.
		assertEquals(409, again.statusCode(), again.body());
		assertEquals(1L, id("select count(*) from pm_docclass_associations where parent_docclassid = ?", parent));
	}

	@Test
	void documentsOfTheChildClassWithTheSameIndexValueAreLinked() throws Exception {
		Long parent = newDocClass("parent" + suffix);
		Long child = newDocClass("child" + suffix);
		Long parentIndex = newIndex(parent, "p" + suffix, "string");
		Long childIndex = newIndex(child, "c" + suffix, "string");
		postJson("/api/documents/classes/associations", upsert(parent, child, parentIndex, childIndex, childIndex, ";"));
		// the parent's value lists several, split by the association's separator
		long document = document(parent, parentIndex, "K1;K9");
		// The K1 and K9 children match the parent's values; the K2 one does not, so the count is
		// 2.
		long linked = document(child, childIndex, "K1");
		document(child, childIndex, "K9");
		long other = document(child, childIndex, "K2");

		String associations = get("/api/documents/" + document + "/associations").body();
		assertTrue(associations.contains("\"documentClassId\":" + child) && associations.contains("\"documentsCount\":2"),
				associations);
		String documents = get("/api/documents/" + document + "/associations/classes/" + child).body();
		assertTrue(documents.contains("\"total\":2") && documents.contains("" + linked), documents);
		// The id is matched with its trailing comma so it isn't found as the start of a longer
		// number.
		assertTrue(!documents.contains("\"fileId\":" + other + ","), documents);
	}

	/**
	 * The separator is placed in the JSON unescaped, so it must be a character like ";" or "|"
	 * that needs no escaping; the displayed index gets ordinal 1.
	 */
	private static String upsert(Long parent, Long child, Long parentIndex, Long childIndex, Long shown, String separator) {
		return "{\"parentClassId\":" + parent + ",\"childClassId\":" + child + ",\"separator\":\"" + separator + "\","
				+ "\"associatedIndexes\":[{\"parentIndexId\":" + parentIndex + ",\"childIndexId\":" + childIndex + "}],"
				+ "\"displayedIndexes\":[{\"indexId\":" + shown + ",\"ordinalNumber\":1}]}";
	}
}
