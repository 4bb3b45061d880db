/*
 * Adds a row to pm_custom_files, writes its content to customfiles/<id> under the home directory,
 * and checks that the download works only after an administrator logs in.
 */
package com.valdador.pwfl.web.controller.api.customfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Custom file download (/api/customfiles, administrators only).
 */
class CustomFileTest extends WebAppTestBase {

	@Test
	void administratorDownloadsTheCustomFileAndAnAnonymousCallerDoesNot() throws Exception {
		long id;
		// The insert uses RETURNING, so the new row's id is read from the query's result set.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
				"insert into pm_custom_files (file_name) values (?) returning id")) {
			ps.setString(1, "params.csv");
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				id = rs.getLong(1);
			}
		}
		// Content is stored as a file named after the row id, so the id has to be known before the
		// file is written.
		Path content = home.resolve("customfiles").resolve(Long.toString(id));
		Files.createDirectories(content.getParent());
		Files.write(content, "a;b".getBytes(StandardCharsets.UTF_8));

		HttpResponse<String> anonymous = get("/api/customfiles?id=" + id);
		// Any status other than 200 passes for an anonymous caller.
		assertNotEquals(200, anonymous.statusCode());

		login("admin", "enhydra");
		HttpResponse<String> download = get("/api/customfiles?id=" + id);
		assertEquals(200, download.statusCode());
		// The downloaded body must equal the bytes written to the file.
		assertEquals("a;b", download.body());
	}
}
