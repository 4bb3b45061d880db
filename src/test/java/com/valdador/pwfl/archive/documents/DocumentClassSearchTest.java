package com.valdador.pwfl.archive.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Document-class search and printing its hits: the search screen's form (ShowIndexesForArchiveSearch) posted to
 * SearchDocClasses with the class in lines[0] and an index value in lines[1], then PrintSearchedDocuments joining the
 * hits into Documents.pdf; editing a hit's index values (EditDocument's form posted to ChangeDocument, back to
 * the hits of the search kept in the session); deleting the hits of the search kept in the session
 * (DeleteSearchedDocuments).
 */
class DocumentClassSearchTest extends ArchiveFixture {

	@Test
	void searchFindsTheDocumentByItsIndexValueAndPrintsTheHitsAsOnePdf() throws Exception {
		createDocumentClass(false);
		uploadDocument("S1", "searched.txt", "searched content", false);
		uploadDocument("S2", "other.txt", "other content", false);
		String screen = get("/ShowIndexesForArchiveSearch.do?docclassId=" + docClassId).body();
		assertTrue(screen.contains("name=\"lines[1].varName\" value=\"" + indexId + "\""), screen);

		String found = search("S1");
		assertTrue(found.contains("iMaxPageSize: 1<") && found.contains(">searched.txt<"), found);
		assertFalse(found.contains("other.txt"), found);

		HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/PrintSearchedDocuments.do"))
				.build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
		assertTrue(pdf.headers().firstValue("Content-Disposition").orElse("").contains("Documents.pdf"));
		assertTrue(new String(pdf.body(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	void indexValueIsEditedFromTheSearchHits() throws Exception {
		createDocumentClass(false);
		Long fileId = uploadDocument("E1", "edited.txt", "edited content", false);
		search("E1");
		Long documentId = queryLong("select id from pm_idx000" + docClassId + " where fileid = ?", fileId);
		String edit = get("/EditDocument.do?documentId=" + documentId + "&docClassId=" + docClassId).body();
		assertTrue(edit.contains("<li>nr (" + indexId + "): E1</li>"), edit);
		assertTrue(edit.contains("name=\"values\" value=\"" + indexId + "%3DE1\""), edit);

		String changed = post("/ChangeDocument.do", Map.of("documentId", documentId.toString(), "docclassId",
				docClassId.toString(), "source", "", "values", indexId + "%3DE2")).body();
		// the search kept in the session (nr E1) runs again and no longer finds it
		assertTrue(changed.contains("class=\"success\"") && changed.contains("iMaxPageSize: 0<"), changed);
		assertEquals("E2", queryRow("select idx000" + indexId + " from pm_idx000" + docClassId + " where id = ?",
				documentId).get(0));
	}

	@Test
	void hitsOfTheSearchAreDeletedAndTheSearchPageShown() throws Exception {
		createDocumentClass(false);
		uploadDocument("D1a", "one.txt", "one", false);
		uploadDocument("D1b", "two.txt", "two", false);
		uploadDocument("D2", "kept.txt", "kept", false);
		assertTrue(search("D1").contains("iMaxPageSize: 2<"));

		HttpResponse<String> deleted = get("/DeleteSearchedDocuments.do");
		assertEquals(200, deleted.statusCode(), deleted.body());
		assertTrue(deleted.body().contains("class=\"success\"") && deleted.body().contains("Deleted documents: 2")
				&& deleted.body().contains("iMaxPageSize: 0<"), deleted.body());
		assertEquals(1L, queryLong("select count(*) from pm_files where documentclass_id = ?", docClassId));
	}

	private String search(String nr) throws Exception {
		return post("/SearchDocClasses.do", Map.of("source", "search", "lines[0].varName", "DocClassId",
				"lines[0].varValue", docClassId.toString(), "lines[1].varName", indexId.toString(), "lines[1].varType",
				"string", "lines[1].varValue", nr, "lines[1].varShow", "on")).body();
	}
}
