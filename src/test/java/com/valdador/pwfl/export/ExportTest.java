/*
 * Downloads the device list in three export formats as the administrator. It checks the CSV header
 * and the leading bytes of the XLSX and PDF files.
 */
package com.valdador.pwfl.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A list exported as CSV, XLSX and PDF, with the ordinal column first.
 */
class ExportTest extends WebAppTestBase {

	@Test
	void deviceListExportsInEachFormat() throws Exception {
		login("admin", "enhydra");
		HttpResponse<byte[]> csv = download("/api/devices/export/csv");
		assertEquals(200, csv.statusCode());
		String text = new String(csv.body(), StandardCharsets.UTF_8);
		// Quotes are stripped so the check holds whether or not the header cell is quoted; the
		// first column must read "No.".
		assertTrue(text.replace("\"", "").startsWith("No."), text);
		// ISO-8859-1 maps each byte to one character, so a binary file reads as a string; an XLSX
		// file is a ZIP archive, which starts with "PK".
		String xlsx = new String(download("/api/devices/export/excel").body(), StandardCharsets.ISO_8859_1);
		assertTrue(xlsx.startsWith("PK"), xlsx);
		String pdf = new String(download("/api/devices/export/pdf").body(), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF"), pdf);
	}

	/**
	 * The body is kept as bytes because two of the formats are binary.
	 */
	private HttpResponse<byte[]> download(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}
}
