/*
 * Exercises archive documents over HTTP against a document class that ArchiveFixture creates
 * before each test with createDocumentClass(false). uploadDocument stores a file under one index
 * value and returns its file id. The tests then compare what the tables hold (the class index
 * table, pm_files, pm_file_versions) with what the documents API, the query endpoints and
 * ShowFileServlet send back. The last test registers a runScript action on the class and checks
 * that the static Handler saw the uploaded file.
 */
package com.valdador.pwfl.archive.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.valdador.pwfl.archive.WfDocument;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Storing documents and versions (FileSaverImpl through the upload), documents API (upload, versions,
 * download), archive documents list and count (DocumentFilters) and file download servlet
 * (ShowFileServlet), a screen-made script action run when a document is added.
 */
class DocumentsTest extends ArchiveFixture {

	@BeforeEach
	void setUp() throws Exception {
		createDocumentClass(false);
	}

	@Test
	void uploadStoresTheFileWithItsIndexesAndASecondUploadOfTheSameIndexesIsANewVersion() throws Exception {
		Long first = uploadDocument("A1", "first.txt", "first content", false);
		// Table and column names are built from the ids, e.g. class 7 and index 3 give table
		// pm_idx0007 and column idx0003.
		List<Object> row = queryRow("select fileid, idx000" + indexId + " from pm_idx000" + docClassId);
		// Compared through Number so the check does not depend on the JDBC type of the fileid
		// column.
		assertEquals(first, ((Number) row.get(0)).longValue());
		assertEquals("A1", row.get(1));
		List<Object> file = queryRow("select org_name, uploader from pm_files where id = ?", first);
		assertEquals("first.txt", file.get(0));
		assertEquals("admin", file.get(1));

		Long second = uploadDocument("A1", "second.txt", "second content", true);
		assertNotEquals(first, second);
		// the same index values make the second file a version 2 whose parent is the first; both point to the newest
		assertEquals(List.of(first, 2), queryRow("select parent_fileid, version from pm_file_versions where fileid = ?", second));
		assertEquals(second, queryLong("select newest_fileid from pm_file_versions where fileid = ?", first));

		// The versions list is asked for by the first file id and still names both uploads.
		String versions = get("/api/documents/" + first + "/versions").body();
		assertTrue(versions.contains("first.txt") && versions.contains("second.txt"), versions);
		// Downloading by the first id gives the first content, not the newest, so a download
		// serves one exact version.
		HttpResponse<String> download = get("/api/documents/download/" + first);
		assertEquals(200, download.statusCode());
		assertEquals("first content", download.body());
	}

	@Test
	void showFileServletStreamsTheStoredFile() throws Exception {
		Long fileId = uploadDocument("B2", "shown.txt", "shown content", false);
		// The servlet is reached by its class name with the customServlet suffix; it streams the
		// stored bytes for fileId.
		HttpResponse<String> shown = get("/com.talrarex.servlet.ShowFileServlet.customServlet?fileId=" + fileId);
		assertEquals(200, shown.statusCode());
		assertEquals("shown content", shown.body());
	}

	@Test
	void documentsQueryListsAndCountsTheClassDocumentsMatchingAnIndex() throws Exception {
		Long match = uploadDocument("Q1", "q1.txt", "q1", false);
		uploadDocument("Q2", "q2.txt", "q2", false);
		// indexes maps the index id, as a string key, to the wanted value; the count request below
		// leaves it out and so matches every document of the class.
		String filters = "{\"documentClassId\":" + docClassId + ",\"indexes\":{\"" + indexId + "\":\"Q1\"}}";
		String found = postJson("/api/documents/query", filters).body();
		// The comma after the id stops a longer id, e.g. 123 for 12, from passing.
		assertTrue(found.contains("\"fileId\":" + match + ","), found);
		assertEquals("1", postJson("/api/documents/query/count", filters).body());
		// Without an index filter both uploads of this class, Q1 and Q2, are counted.
		assertEquals("2", postJson("/api/documents/query/count", "{\"documentClassId\":" + docClassId + "}").body());
	}

	@Test
	void downloadSendsTheFileTypeAndNameWhateverTheBrowserAccepts() throws Exception {
		// Minimal PDF text; its bytes must come back unchanged with the PDF type.
		String pdf = "%PDF-1.4\n%%EOF\n";
		Long pdfId = uploadDocument("P1", "report.pdf", pdf, false);
		Long textId = uploadDocument("P2", "note.txt", "plain text", false);
		// Each entry holds file id, expected Content-Type, expected file name and expected body.
		for (Object[] file : new Object[][] {{pdfId, "application/pdf", "report.pdf", pdf}, {textId, "text/plain", "note.txt", "plain text"}}) {
			// The browser-like Accept header puts HTML first, yet the answer must keep the file's
			// own type; the body is read as raw bytes so it compares exactly.
			HttpResponse<byte[]> download = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/api/documents/download/" + file[0]))
					.header("Accept", "text/html,application/xhtml+xml,*/*;q=0.8").build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(200, download.statusCode());
			assertEquals(file[1], download.headers().firstValue("Content-Type").orElse(""));
			assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("filename=\"" + file[2] + "\""));
			assertEquals(file[3], new String(download.body(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void scriptActionMadeOnTheScreenRunsWhenADocumentIsAdded() throws Exception {
		// Posts the action form as the screen does: the source is the add-from-archive event, the
		// type runScript and actionProcess the Handler class name, with invokeForNewVersion false;
		// the suffix keeps the action name unique.
		post("/AddAction.do?docclassId=" + docClassId, Map.of("docclassId", docClassId.toString(), "actionName", "s" + suffix,
				"actionSource", "Dodanie_nowego_dokumentu_z_poziomu_archiwum", "actionType", "runScript",
				"actionProcess", Handler.class.getName(), "invokeForNewVersion", "false"));
		Long fileId = uploadDocument("H1", "handled.txt", "handled", false);
		// Checked right after the upload with no wait, so this relies on the handler having run
		// before the upload call returned.
		assertEquals(fileId, Handler.fileId);
	}

	/** The script of the action: keeps the file id of the document it was run for. */
	public static class Handler implements DocumentEventHandler {

		/**
		 * Written by the server thread that runs handle and read by the test thread, hence
		 * volatile.
		 */
		static volatile Long fileId;

		@Override
		public void handle(WfDocument document, DocumentEventTypes eventType, String processId, String activityId) {
			// Keeps only the file id; event type, process and activity are ignored.
			fileId = document.getFile().getId();
		}
	}
}
