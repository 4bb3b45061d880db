package com.valdador.pwfl.archive;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

/**
 * Logs the administrator in and makes a device, a directory and a document class through the archive screens, as an
 * administrator sets up the archive before the document-class tests.
 */
public abstract class DocumentClassTestBase extends WebAppTestBase {

	protected String suffix;
	protected Long directoryId;

	@BeforeEach
	void archiveWithADirectory() throws Exception {
		login("admin", "enhydra");
		suffix = Long.toString(System.nanoTime());
		post("/AddDevice.do", Map.of("deviceName", "dcdev" + suffix, "devicePath",
				Files.createTempDirectory(home, "dcdevice").toString(), "deviceSize", "100"));
		String deviceId = Long.toString(id("select id from pm_devices where device_name = ?", "dcdev" + suffix));
		post("/AddDirectory.do", Map.of("directoryName", "dcdir" + suffix, "directorySize", "10",
				"directoryTreshold", "5", "deviceName", deviceId, "rootDirectory", ""));
		directoryId = id("select id from pm_directories where directory_name = ?", "dcdir" + suffix);
	}

	/** Adds a document class through the document-classes screen; its id. */
	protected HttpResponse<String> addDocClass(String name, boolean indexing) throws Exception {
		Map<String, String> form = new HashMap<>(Map.of("docclassName", name, "docclassDescr", "test class",
				"directoryName", directoryId.toString(), "expireDocumentType", "none", "docclassEncoding", "false",
				"docclassComperssing", "false", "docclassIndexing", Boolean.toString(indexing), "maxFileSize", "0"));
		return post("/AddDocClass.do", form);
	}

	protected Long newDocClass(String name) throws Exception {
		addDocClass(name, true);
		return docClassId(name);
	}

	protected static Long docClassId(String name) throws Exception {
		return id("select id from pm_docclasses where name = ?", name);
	}

	/** Adds an index to the class through the index API; its id. */
	protected Long newIndex(Long docClassId, String name, String type) throws Exception {
		HttpResponse<String> added = postJson("/api/documents/classes/" + docClassId + "/indices/add",
				"{\"name\":\"" + name + "\",\"description\":\"d\",\"type\":\"" + type + "\",\"indexPatterns\":[]}");
		if (added.statusCode() != 200) {
			throw new IllegalStateException(added.body());
		}
		return id("select id from pm_docclass_indexes where name = ? and docclassid = ?", name, docClassId);
	}

	/** A stored document of the class (its file, version and index rows) with the index value; its file id. */
	protected static long document(Long docClass, Long index, String value) throws Exception {
		Long file = id("insert into pm_files (org_name, name, path, uploader, file_date, size, compressed, encrypted,"
				+ " documentclass_id) values (?, ?, ?, 'admin', now(), 1, false, false, ?) returning id",
				"doc.txt", "doc.txt", "/nowhere", docClass);
		id("insert into pm_file_versions (fileid, newest_fileid, version) values (?, ?, 1) returning id", file, file);
		id("insert into pm_idx000" + docClass + " (fileid, idx000" + index + ") values (?, ?) returning id", file, value);
		return file;
	}

	protected HttpResponse<String> send(String method, String path, String json) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json")
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The first column of the first row as a number; null when there is no row. */
	protected static Long id(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}
}
