/*
 * Drives document templates end to end against the running program: the template screens and the
 * JSON API are called over HTTP, and each outcome is checked straight in pm_document_templates
 * through templateId. setUp logs in as the administrator before every test and draws a fresh
 * processId from System.nanoTime(). Every request and every lookup is scoped to that processId, so
 * rows left by other tests or earlier runs never match.
 */
package com.valdador.pwfl.archive.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Process document templates admin (AddDocumentTemplate, DeleteDocumentTemplate), document templates API
 * (/api/templates) and its mapping (DocumentTemplateMapper: isValid when the file exists).
 */
class DocumentTemplatesTest extends WebAppTestBase {

	/**
	 * Set anew for each test; requests and the templateId query both use it, which keeps tests
	 * from seeing each other's templates.
	 */
	private String processId;

	@BeforeEach
	void setUp() throws Exception {
		login("admin", "enhydra");
		processId = "pkg_proc" + System.nanoTime();
	}

	@Test
	void templateIsAddedRefusedWhenTakenAndDeletedThroughTheScreens() throws Exception {
		HttpResponse<String> added = post("/AddDocumentTemplate.do",
				Map.of("templateName", "offer", "templatePath", "/tmp/offer.docx", "processId", processId));
		assertTrue(added.body().contains("messageType: success"), added.body());
		Long id = templateId("offer");
		assertTrue(id != null);

		// Same path under a new name in the same process: the screen answers with an error and
		// stores no "other" row, so one path serves only one template per process.
		HttpResponse<String> taken = post("/AddDocumentTemplate.do",
				Map.of("templateName", "other", "templatePath", "/tmp/offer.docx", "processId", processId));
		assertTrue(taken.body().contains("messageType: error"), taken.body());
		assertNull(templateId("other"));

		HttpResponse<String> deleted = post("/DeleteDocumentTemplate.do",
				Map.of("docTemplateId", id.toString(), "processId", processId));
		assertTrue(deleted.body().contains("messageType: success"), deleted.body());
		assertNull(templateId("offer"));
	}

	@Test
	void templatesApiCreatesListsValidatesAndDeletesATemplate() throws Exception {
		// A real file is made under home because the API marks a template valid only while its
		// path exists; deleting this file later turns valid to false.
		Path file = Files.createTempFile(home, "template", ".docx");
		// Backslashes are doubled so a Windows path stays a legal JSON string, e.g. C:\t\a.docx is
		// sent as C:\\t\\a.docx.
		HttpResponse<String> created = postJson("/api/templates", "{\"templateName\":\"invoice\",\"templatePath\":\""
				+ file.toString().replace("\\", "\\\\") + "\",\"processId\":\"" + processId + "\"}");
		assertEquals(201, created.statusCode(), created.body());
		Long id = templateId("invoice");

		String page = get("/api/templates?processId=" + processId + "&start=0&limit=10").body();
		assertTrue(page.contains("\"templateName\":\"invoice\"") && page.contains("\"valid\":true"), page);
		// validate answers with the bare body true; asking with a process the template does not
		// belong to gives 400 instead.
		assertEquals("true", get("/api/templates/" + processId + "/" + id + "/validate").body());
		assertEquals(400, get("/api/templates/other/" + id + "/validate").statusCode());

		Files.delete(file);
		assertTrue(get("/api/templates?processId=" + processId + "&start=0&limit=10").body().contains("\"valid\":false"));

		// The first DELETE removes the row and answers 200; repeating it for the same id finds
		// nothing and answers 404.
		assertEquals(200, send("DELETE", "/api/templates?docTemplateId=" + id).statusCode());
		assertNull(templateId("invoice"));
		assertEquals(404, send("DELETE", "/api/templates?docTemplateId=" + id).statusCode());
	}

	/**
	 * Sends a bodiless request with any HTTP method, here DELETE, and reads the answer as a
	 * string.
	 */
	private HttpResponse<String> send(String method, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).method(method,
				HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Looks the id up by name within this test's processId; null when no row matches, which is how
	 * a refused add or a finished delete is proven.
	 */
	private Long templateId(String name) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
				"select id from pm_document_templates where templatename = ? and processid = ?")) {
			ps.setString(1, name);
			ps.setString(2, processId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}
}
