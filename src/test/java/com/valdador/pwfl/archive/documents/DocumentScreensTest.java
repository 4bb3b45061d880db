/*
 * Drives the archive's document screens as admin over one class made with indexing on. The tests
 * upload through the documents API or the Struts forms, then check what the screens show, what the
 * database holds, and what full-text search finds. Index values live in a table per class,
 * pm_idx000 followed by the class id, with one column per index named idx000 followed by the index
 * id; for class 42 and index 7 that is column idx0007 of pm_idx00042. Screens that take a file id
 * expect it Base64-encoded.
 */
package com.valdador.pwfl.archive.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Archive home tabs (ShowArchiveViews, ShowArchiveDocuments) and the archive search screen (ShowIndexesForArchiveSearch),
 * upload-from-disk screen (AddingDocumentFromDisk) and its form (UploadFile with the Struts token),
 * viewing a file and its information (ShowFile,
 * ShowDocumentInformation with a Base64 file id), full-text search (FullTextSearchResult over the Lucene index
 * the upload writes), changing a document's index values (ChangeDocument) and deleting a document
 * (DeleteDocument), both back to the full-text hits, and external deep link to a document
 * (ShowDocumentFromArchive by class and index name).
 */
class DocumentScreensTest extends ArchiveFixture {

	/**
	 * Each test gets its own device, directory, class and index, so no test sees another's
	 * documents.
	 */
	@BeforeEach
	void setUp() throws Exception {
		createDocumentClass(true);
	}

	@Test
	void uploadScreenOffersTheClassesAndItsFormStoresTheFileOnce() throws Exception {
		HttpResponse<String> page = get("/AddingDocumentFromDisk.do");
		assertTrue(page.body().contains("value=\"" + docClassId + "\">class" + suffix + "<"), page.body());
		// The upload page embeds a Struts token that UploadFile requires; the regular expression
		// pulls its value out of the page.
		Matcher token = Pattern.compile("name=\"org.apache.struts.taglib.html.TOKEN\" value=\"(\\w+)\"").matcher(page.body());
		assertTrue(token.find(), page.body());
		// The values field joins index id and value with a URL-encoded equals sign; multipart
		// bodies are not URL-decoded, so the action receives it in exactly this form.
		Map<String, String> form = Map.of("org.apache.struts.taglib.html.TOKEN", token.group(1), "docclassId",
				docClassId.toString(), "values", indexId + "%3DU1", "description", "from disk");
		upload("/UploadFile.do", form, "theFile", "disk.txt", "disk content");
		assertEquals(1L, queryLong("select count(*) from pm_files where documentclass_id = ? and org_name = ?", docClassId,
				"disk.txt"));
		// With no parameters, queryRow returns the first row of the class's index table, which is
		// the only one here.
		assertEquals("U1", queryRow("select idx000" + indexId + " from pm_idx000" + docClassId).get(0));
		// the token is spent: the same form sent again stores nothing
		upload("/UploadFile.do", form, "theFile", "disk.txt", "disk content");
		assertEquals(1L, queryLong("select count(*) from pm_files where documentclass_id = ?", docClassId));
	}

	@Test
	void aTasksDocumentScreensOfferTheClassesAndReplaceAFileOnlyWithTheRightToModifyIt() throws Throwable {
		String choose = get("/ShowIndeciesForAddDocument.do").body();
		assertTrue(choose.contains("<td>" + docClassId + "</td><td>class" + suffix + "</td>"), choose);

		Long fileId = uploadDocument("R1", "first.txt", "first content", false);
		// ReplaceFile takes the file id in a field named docclassId.
		Map<String, String> form = Map.of("docclassId", fileId.toString());
		// While the user holds only the system.reports right, the replace must leave the original
		// name untouched.
		withOnlyTheRight("system.reports", () -> {
			upload("/ReplaceFile.do", form, "theFile", "second.txt", "second content");
			assertEquals("first.txt", queryRow("select org_name from pm_files where id = ?", fileId).get(0));
		});
		// With the rights restored, the same replace succeeds and the file takes the new name.
		upload("/ReplaceFile.do", form, "theFile", "second.txt", "second content");
		assertEquals("second.txt", queryRow("select org_name from pm_files where id = ?", fileId).get(0));
	}

	@Test
	void archiveHomeListsTheReadableDocumentClassesAndTheSearchScreenTheirIndexes() throws Exception {
		assertEquals(200, get("/ShowArchiveViews.do").statusCode());
		String documents = get("/ShowArchiveDocuments.do").body();
		assertTrue(documents.contains("docclassId=" + docClassId + "\">class" + suffix + "<"), documents);
		String search = get("/ShowIndexesForArchiveSearch.do?docclassId=" + docClassId).body();
		assertTrue(search.contains("archiveName: class" + suffix), search);
	}

	@Test
	void showFileOpensTheDocumentByItsEncodedIdAndRefusesAnUnknownOne() throws Exception {
		Long fileId = uploadDocument("C3", "viewed.txt", "viewed content", false);
		// ShowFile expects the file id Base64-encoded in the fileName parameter.
		HttpResponse<String> shown = get("/ShowFile.do?fileName=" + encode(fileId.toString()));
		assertTrue(shown.body().contains("originalFilename: viewed.txt"), shown.body());
		assertTrue(shown.body().contains("docClassId: " + docClassId), shown.body());

		String information = get("/ShowDocumentInformation.do?fileId=" + encode(fileId.toString())).body();
		assertTrue(information.contains("<li>nr: C3</li>"), information);

		// An id with no file behind it yields an error message rather than a page.
		HttpResponse<String> missing = get("/ShowFile.do?fileName=" + encode("999999999"));
		assertTrue(missing.body().contains("messageType: error"), missing.body());
	}

	@Test
	void deepLinkOpensTheDocumentOfTheClassIndexValue() throws Exception {
		uploadDocument("L9", "linked.txt", "linked content", false);
		HttpResponse<String> shown = get("/ShowDocumentFromArchive.do?type=docclass&objectName=class" + suffix
				+ "&indexName=nr&value=L9");
		assertTrue(shown.body().contains("originalFilename: linked.txt"), shown.body());
	}

	@Test
	void fullTextSearchFindsTheUploadedContent() throws Exception {
		uploadDocument("D4", "letter.txt", "quartzite " + suffix, false);
		// The result page prints its hit count; the unique suffix in the content keeps other
		// tests' uploads out of this count.
		assertTrue(fullTextSearch("quartzite").contains("trafienia: 1"));
		assertTrue(fullTextSearch("basalt").contains("trafienia: 0"));
	}

	@Test
	void fullTextHitsKeepOnlyTheDocumentsMeetingTheUsersClassCondition() throws Exception {
		uploadDocument("R1", "seen.txt", "obsidian " + suffix, false);
		uploadDocument("R2", "hidden.txt", "obsidian " + suffix, false);
		// Adds a condition protection for the user admin (not a group): only documents whose index
		// value is R1 meet it, so two matching uploads should leave one hit.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("insert into pm_docclass_cond_protections"
				+ " (docclassid, username, isgroup, condition_type, condition) values (?, ?, ?, ?, ?)")) {
			ps.setLong(1, docClassId);
			ps.setString(2, "admin");
			ps.setString(3, "false");
			ps.setString(4, "documentclass.protection.type.compareValues");
			ps.setString(5, "idx000" + indexId + " = 'R1'");
			ps.executeUpdate();
		}
		String hits = fullTextSearch("obsidian");
		assertTrue(hits.contains("trafienia: 1"), hits);
	}

	@Test
	void indexValuesAreChangedFromTheFullTextHits() throws Exception {
		Long fileId = uploadDocument("F6", "changed.txt", "granite " + suffix, false);
		fullTextSearch("granite");
		Long documentId = queryLong("select id from pm_idx000" + docClassId + " where fileid = ?", fileId);
		// With source fts, the action returns to the full-text hits; content is unchanged, so the
		// search still finds the one document.
		HttpResponse<String> changed = post("/ChangeDocument.do", Map.of("documentId", documentId.toString(),
				"docclassId", docClassId.toString(), "source", "fts", "values", indexId + "%3DG7"));
		assertTrue(changed.body().contains("trafienia: 1"), changed.body());
		assertEquals("G7", queryRow("select idx000" + indexId + " from pm_idx000" + docClassId + " where id = ?",
				documentId).get(0));
	}

	@Test
	void documentIsDeletedFromTheFullTextHits() throws Exception {
		Long fileId = uploadDocument("H8", "deleted.txt", "marble " + suffix, false);
		fullTextSearch("marble");
		HttpResponse<String> deleted = get("/DeleteDocument.do?fileId=" + fileId + "&docClassId=" + docClassId
				+ "&source=fts");
		// Deleting with source fts also returns to the hits, now empty; the file row and its index
		// row are gone.
		assertTrue(deleted.body().contains("trafienia: 0"), deleted.body());
		assertEquals(0L, queryLong("select count(*) from pm_files where id = ?", fileId));
		assertEquals(0L, queryLong("select count(*) from pm_idx000" + docClassId));
	}

	private String fullTextSearch(String phrase) throws Exception {
		// The class id and "on" are both sent as wybrane_klasy, with the phrase in fraza; the
		// phrase is not URL-encoded, so callers pass single plain words.
		String body = "wybrane_klasy=" + docClassId + "&wybrane_klasy=on&fraza=" + phrase;
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/FullTextSearchResult.do"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static String encode(String id) {
		// Encodes the id's UTF-8 bytes as Base64, as ShowFile and ShowDocumentInformation expect.
		return Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
	}
}
