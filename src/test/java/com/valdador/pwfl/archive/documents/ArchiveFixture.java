/*
 * Gives the document tests a fresh archive to work in and helpers to fill it. createDocumentClass
 * must run first: it logs in as admin, creates a device and a directory through their screens,
 * then a class and its index "nr" through the document class service, and stores suffix,
 * docClassId and indexId for later calls. uploadDocument posts a hand-built multipart body to the
 * documents API and reads the new file id back from the database. queryLong and queryRow read the
 * first row of any parameterised query over the inherited db connection.
 */
package com.valdador.pwfl.archive.documents;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test base of the document tests: an archive device and directory made through their screens, a document class
 * with one text index made through the running program's document class service, and multipart uploads.
 */
abstract class ArchiveFixture extends WebAppTestBase {

	/**
	 * Nano-time text appended to every name created, so repeated runs in one database get distinct
	 * devices, directories and classes; null until createDocumentClass runs.
	 */
	protected String suffix;
	/**
	 * Id of the class made by createDocumentClass; uploadDocument sends it as documentClassId.
	 */
	protected Long docClassId;
	/**
	 * Id of the string index "nr"; it names the indexes[...] upload field.
	 */
	protected Long indexId;

	protected void createDocumentClass(boolean indexing) throws Exception {
		login("admin", "enhydra");
		suffix = Long.toString(System.nanoTime());
		// The device folder sits under the inherited home path, so the device points at a
		// directory that exists.
		Path folder = Files.createTempDirectory(home, "device");
		post("/AddDevice.do", Map.of("deviceName", "dev" + suffix, "devicePath", folder.toString(), "deviceSize", "100"));
		// The AddDevice response is not parsed; the new device is found again by its unique name.
		Long deviceId = queryLong("select id from pm_devices where device_name = ?", "dev" + suffix);
		// The directory form's deviceName field carries the device id, not its name.
		post("/AddDirectory.do", Map.of("directoryName", "dir" + suffix, "directorySize", "50",
				"directoryTreshold", "5", "deviceName", deviceId.toString(), "rootDirectory", ""));
		Long directoryId = queryLong("select id from pm_directories where directory_name = ?", "dir" + suffix);

		DocumentClassService service = SpringContext.getBean(DocumentClassService.class);
		DocumentClass dc = new DocumentClass();
		dc.setName("class" + suffix);
		// The directory is loaded through the archive storage service from the running program's
		// Spring context, rather than built by hand.
		dc.setDirectory(SpringContext.getBean(ArchiveStorageService.class).getDirectory(directoryId, "device"));
		dc.setIndexing(indexing);
		// The service returns the id of the new class, which the index and every later upload
		// depend on.
		docClassId = service.createDocumentClass(dc);
		DocumentClassIndex index = new DocumentClassIndex();
		index.setName("nr");
		index.setType(IndexType.STRING);
		// The index is named "nr" and typed STRING; tests look it up by this name and this id.
		indexId = service.addIndexToDocumentClass(docClassId, index);
	}

	/** Multipart POST of the fields and one file part "file". */
	protected HttpResponse<String> upload(String path, Map<String, String> fields, String fileName, String content)
			throws Exception {
		// Sends the file under the part name "file", as the documents API expects; screens that
		// read "theFile" use the overload below.
		return upload(path, fields, "file", fileName, content);
	}

	protected HttpResponse<String> upload(String path, Map<String, String> fields, String part, String fileName,
			String content) throws Exception {
		// The nano-time makes the boundary unlikely to occur in any field or content the tests
		// send, which multipart requires.
		String boundary = "----b" + System.nanoTime();
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
					.append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
		}
		// The file part comes last and is declared text/plain; the closing boundary ends in "--"
		// to mark the end of the body.
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(part).append("\"; filename=\"")
				.append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--")
				.append(boundary).append("--\r\n");
		// Sent through the inherited client and session, so the request runs as the user who
		// logged in.
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Uploads a file into the archive with index "nr" through the documents API; returns the new file id. */
	protected Long uploadDocument(String nr, String fileName, String content, boolean newVersion) throws Exception {
		// The index value goes in a field named indexes[<index id>]; newVersion is sent as the
		// text true or false.
		HttpResponse<String> response = upload("/api/documents/upload", Map.of("documentClassId", docClassId.toString(),
				"indexes[" + indexId + "]", nr, "description", "d" + suffix, "newVersion", Boolean.toString(newVersion)),
				fileName, content);
		// Any answer but 200 fails the test here, with the status and body in the message.
		if (response.statusCode() != 200) {
			throw new IllegalStateException(response.statusCode() + " " + response.body());
		}
		// Takes the highest file id of the class as the new one, which relies on ids growing with
		// each insert and on no other upload into the class in between.
		return queryLong("select max(id) from pm_files where documentclass_id = ?", docClassId);
	}

	protected static Long queryLong(String sql, Object... params) throws Exception {
		List<Object> row = queryRow(sql, params);
		// Yields null both for no row and for a null first column; going through Number accepts
		// whatever numeric type the driver returns.
		return row == null || row.get(0) == null ? null : ((Number) row.get(0)).longValue();
	}

	/**
	 * Reads only the first row, columns 1 to the column count, in order; null when the query finds
	 * nothing.
	 */
	protected static List<Object> queryRow(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.add(rs.getObject(i));
				}
				return row;
			}
		}
	}
}
