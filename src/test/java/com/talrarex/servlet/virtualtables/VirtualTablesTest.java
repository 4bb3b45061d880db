/*
 * Tests virtual tables through their custom servlets. Before each test, a fresh table is created
 * through setJsonChanges, and two String columns are added: one typed by class name and one by
 * short name. The tests save rows and read them back both as JSON and as the generated grid
 * script. They also import .txt and .xls uploads, and post records to the export servlet, whose
 * XLS reply is read back with jxl. The changes and upload helpers build the JSON change document
 * and the multipart body by hand, so both always target tableId.
 */
package com.talrarex.servlet.virtualtables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Virtual tables through their custom servlets: the grid script and values, saving grid edits, importing
 * from .txt and .xls and the export to XLS, on the column types the program ships.
 */
class VirtualTablesTest extends WebAppTestBase {

	/**
	 * Shared path prefix. Each request appends the servlet name plus ".customServlet".
	 */
	private static final String SERVLET = "/com.talrarex.servlet.virtualtables.";

	/**
	 * Set by the setup and replaced by the typed-column test. upload sends whatever table it holds
	 * at that moment.
	 */
	private String tableId;

	@BeforeEach
	void table() throws Exception {
		login("admin", "enhydra");
		tableId = "vt_" + System.nanoTime();
		// The tablesGrid change is sent with a null table Id, because it adds a table rather than
		// rows of one. A reply containing "msg" marks the change as accepted.
		assertTrue(changes("tablesGrid", null, "{\"id\":\"\",\"tableName\":\"" + tableId + "\",\"tableLabel\":\"Cities\"}")
				.contains("msg"));
		changes("columnsGrid", tableId, "{\"id\":\"\",\"columnName\":\"city\",\"columnLabel\":\"City\",\"type\":\"java.lang.String\"},"
				+ "{\"id\":\"\",\"columnName\":\"code\",\"columnLabel\":\"Code\",\"type\":\"String\"}");
	}

	@Test
	void savedValuesAreServedToTheGrid() throws Exception {
		String summary = changes("valuesGrid", tableId, "{\"id\":\"\",\"city\":\"Gdansk\",\"code\":\"GD\"}");
		// The reply is an HTML summary, and a cell holding 1 shows that one row was saved.
		assertTrue(summary.contains("</b></br><table>") && summary.contains(": </td><td>1</td>"), summary);

		String values = get(SERVLET + "getJsonValues.customServlet?tableId=" + tableId).body();
		assertTrue(values.contains("\"city\":\"Gdansk\"") && values.contains("\"code\":\"GD\""), values);
		String script = get(SERVLET + "getValuesJavaScript.customServlet?tableId=" + tableId).body();
		// The script defines getValuesColumnModel with a column bound to city.
		assertTrue(script.contains("dataIndex : 'city'") && script.contains("function getValuesColumnModel"), script);
	}

	@Test
	void aDuplicateTableIdIsRefused() throws Exception {
		// Posting the table name the setup already used must return the failure marker.
		String result = changes("tablesGrid", null, "{\"id\":\"\",\"tableName\":\"" + tableId + "\"}");
		assertTrue(result.contains("PW.t('porazka')"), result);
	}

	@Test
	void aTextFileIsImportedAndOtherFilesAreRefused() throws Exception {
		// Semicolon-separated with a header line. The header order (code, city) differs from the
		// column order, yet the assertions find the values under the right names.
		String result = upload("cities.txt", "code;city\nTO;Torun\nKR;Krakow\n");
		assertTrue(result.contains("success : true"), result);
		String values = get(SERVLET + "getJsonValues.customServlet?tableId=" + tableId).body();
		assertTrue(values.contains("\"city\":\"Torun\"") && values.contains("\"code\":\"KR\""), values);

		// A .csv file is refused with a different marker, even though its content has the same
		// form as the .txt.
		assertTrue(upload("cities.csv", "code;city\n").contains("PW.t('zle_rozsz_pliku')"));
	}

	@Test
	void postedRecordsAreExportedAsXls() throws Exception {
		// exportData is URL-encoded JSON with a records array. The body is read as bytes because
		// the reply is an XLS workbook.
		HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(baseUrl + SERVLET + "exportValues.customServlet"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("tableId=" + tableId + "&exportData="
						+ java.net.URLEncoder.encode("{\"records\":[{\"city\":\"Gdansk\",\"code\":\"GD\"}]}", StandardCharsets.UTF_8)))
				.build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		// The sheet is named after the table label. getCell takes the column first, then the row,
		// so row 0 is the header and row 1 the record.
		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(response.body())).getSheet(0);
		assertEquals("Cities", sheet.getName());
		assertEquals("city", sheet.getCell(0, 0).getContents());
		assertEquals("Gdansk", sheet.getCell(0, 1).getContents());
	}

	@Test
	void aTableOfTypedColumnsIsFilledImportedFromXlsAndExported() throws Exception {
		// Points tableId at a second table, so later uploads and reads use it instead of the
		// setup's table.
		tableId = "vt_typed_" + System.nanoTime();
		changes("tablesGrid", null, "{\"id\":\"\",\"tableName\":\"" + tableId + "\",\"tableLabel\":\"Fruits\"}");
		// the column types the program ships, by id or by name
		changes("columnsGrid", tableId, "{\"id\":\"\",\"columnName\":\"name\",\"type\":\"java.lang.String\"},"
				+ "{\"id\":\"\",\"columnName\":\"qty\",\"type\":\"Integer\"},{\"id\":\"\",\"columnName\":\"ripe\",\"type\":\"java.lang.Boolean\"}");
		changes("valuesGrid", tableId, "{\"id\":\"\",\"name\":\"apple\",\"qty\":3,\"ripe\":true}");
		String script = get(SERVLET + "getValuesJavaScript.customServlet?tableId=" + tableId).body();
		// The Integer column becomes an int field with a NumberField editor that allows no
		// decimals, and the Boolean column becomes a check column.
		assertTrue(script.contains("var checkcolumn_ripe") && script.contains("{name : 'qty', type : 'int'}")
				&& script.contains("dataIndex : 'qty', editor : new Ext.form.NumberField({allowDecimals : false})"), script);

		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		WritableWorkbook workbook = Workbook.createWorkbook(xls);
		WritableSheet written = workbook.createSheet("fruits", 0);
		// Every cell is written as a text Label, so the import has to convert "7" and "false" into
		// the typed values that are checked below.
		String[][] cells = { { "name", "qty", "ripe" }, { "plum", "7", "false" } };
		for (int row = 0; row < cells.length; row++) {
			for (int column = 0; column < 3; column++) {
				written.addCell(new Label(column, row, cells[row][column]));
			}
		}
		// The workbook bytes are complete only after write, and close must follow before the
		// stream is used.
		workbook.write();
		workbook.close();
		assertTrue(upload("fruits.xls", xls.toByteArray()).contains("success : true"));
		String values = get(SERVLET + "getJsonValues.customServlet?tableId=" + tableId).body();
		// Both rows must be present: apple, saved through the grid, and plum, imported from the
		// file.
		assertTrue(values.contains("\"qty\":3") && values.contains("\"qty\":7") && values.contains("\"ripe\":false"), values);

		// Exports the "values" array that was just read back, so the export sees what the table
		// now stores.
		HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(URI.create(baseUrl + SERVLET + "exportValues.customServlet"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("tableId=" + tableId + "&exportData=" + java.net.URLEncoder.encode(
						"{\"records\":" + new JSONObject(values).getJSONArray("values") + "}", StandardCharsets.UTF_8)))
				.build(), HttpResponse.BodyHandlers.ofByteArray());
		Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(response.body())).getSheet(0);
		// Three rows: the header, apple and plum, with plum on row 2.
		assertEquals(3, sheet.getRows());
		assertEquals("plum", sheet.getCell(0, 2).getContents());
		assertEquals("7", sheet.getCell(1, 2).getContents());
	}

	/**
	 * Wraps the caller's comma-separated objects in a change document with an empty deleted list.
	 * The table Id is quoted, or the literal null when absent. The type is also sent as a separate
	 * form field. Any status other than 200 fails the test with the reply body.
	 */
	private String changes(String type, String table, String modified) throws Exception {
		String json = "{\"type\":\"" + type + "\",\"tableId\":" + (table == null ? "null" : "\"" + table + "\"")
				+ ",\"deleted\":[],\"modified\":[" + modified + "]}";
		HttpResponse<String> response = post(SERVLET + "setJsonChanges.customServlet", Map.of("type", type, "jsonString", json));
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	private String upload(String fileName, String content) throws Exception {
		return upload(fileName, content.getBytes(StandardCharsets.UTF_8));
	}

	private String upload(String fileName, byte[] content) throws Exception {
		String boundary = "----vt" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Two parts, first the tableId field and then the file. Each header line ends in CRLF, and
		// a blank line separates the headers from the content.
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"tableId\"\r\n\r\n" + tableId + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		// The closing boundary ends with "--", which marks the last part.
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + SERVLET + "fileUpload.customServlet"))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
