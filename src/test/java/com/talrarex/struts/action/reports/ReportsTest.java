/*
 * Checks the report pages and APIs against the pm_reports tables. Before every test the admin logs
 * in and saves a fresh SQL report. Its unique name and the id read back by reportId are kept in
 * fields that the tests share. The tests list, run, filter, export, edit, share and define Jasper
 * reports over HTTP, then check page text, file bytes or database rows. The last test hands the
 * report to another owner to check that changes are refused.
 */
package com.talrarex.struts.action.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Reports: the catalogue and definition (saving an SQL report, the list), running, filtering and exporting to Excel a
 * report, the report export API, JasperReports (define and run, a user-name parameter is the session's user), editing
 * and sharing, which another user's report refuses.
 */
class ReportsTest extends WebAppTestBase {

	/**
	 * Selects only the admin's row, with the login aliased to the column "login" that the filter
	 * and result checks use.
	 */
	private static final String QUERY = "select userid as login, firstname from usertable where userid = 'admin'";

	private String name;

	private long reportId;

	@BeforeEach
	void sqlReport() throws Exception {
		login("admin", "enhydra");
		// The nanoTime suffix makes the name unique, so reportId finds only this run's report.
		name = "users " + System.nanoTime();
		HttpResponse<String> saved = post("/SaveReport.do", Map.of("reportName", name, "reportDescr", "who", "sqlQuery", QUERY,
				"showFormOnResult", "off", "canFilterResult", "off"));
		assertEquals(200, saved.statusCode(), saved.body());
		reportId = reportId(name);
	}

	@Test
	void aSavedReportIsListedAndABadQueryIsRefused() throws Exception {
		String list = get("/ShowReports.do?type=private").body();
		// Each report is listed as an item whose element id is "report-" plus the report id.
		assertTrue(list.contains("<li id=\"report-" + reportId + "\">" + name + "</li>"), list);

		String refused = post("/SaveReport.do", Map.of("reportName", name + " bad", "sqlQuery", "select nothing from nowhere",
				"showFormOnResult", "off", "canFilterResult", "off")).body();
		// The pattern requires error text that starts with a character other than whitespace or
		// "<", so an empty error label does not pass. The count below then shows that nothing was
		// stored.
		assertTrue(refused.matches("(?s).*errorMessage: [^<\\s][^<]*</div>.*"), refused);
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select count(*) from pm_reports where reportname = ?")) {
			ps.setString(1, name + " bad");
			try (ResultSet rows = ps.executeQuery()) {
				rows.next();
				assertEquals(0, rows.getInt(1));
			}
		}
	}

	@Test
	void aReportRunsOnItsQuery() throws Exception {
		String result = get("/ReportCreate.do?reportId=" + reportId).body();
		assertTrue(result.contains("<th>login</th>") && result.contains("<td>admin</td>"), result);
	}

	@Test
	void theReportOfTheSessionIsFiltered() throws Exception {
		get("/ReportCreate.do?reportId=" + reportId);
		// The report run just before is the one ReportFilter.do filters, here on the login column.
		String filtered = post("/ReportFilter.do", Map.of("source", "filter", "filter[0].name", "login", "filter[0].value", "admin")).body();
		assertTrue(filtered.contains("<td>admin</td>"), filtered);
		String none = post("/ReportFilter.do", Map.of("source", "filter", "filter[0].name", "login", "filter[0].value", "nobody")).body();
		// With no match, the result table is still written, only without the admin row.
		assertTrue(none.contains("<table id=\"alResult\">") && !none.contains("<td>admin</td>"), none);
	}

	@Test
	void theReportOfTheSessionIsExportedToExcel() throws Exception {
		String fruits = "fruits " + System.nanoTime();
		// A second report over literal values gives fixed data: two rows with the columns name and
		// qty.
		post("/SaveReport.do", Map.of("reportName", fruits, "sqlQuery", "select * from (values ('apple', 3), ('pear', 5)) as f (name, qty)",
				"showFormOnResult", "off", "canFilterResult", "off"));
		get("/ReportCreate.do?reportId=" + reportId(fruits));
		// The export request works on the report run by ReportCreate.do just above. Its body is
		// read as bytes and opened as an XLSX workbook.
		HttpResponse<byte[]> xlsx = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/ReportFilter.do?d-447146-e=2")).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, xlsx.statusCode());
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx.body()))) {
			Sheet sheet = workbook.getSheetAt(0);
			// Row 0 holds the headers and data starts on row 1. The checked values sit in columns
			// 1 and 2, for example pear's qty 5 at row 2, column 2.
			assertEquals("name", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("apple", sheet.getRow(1).getCell(1).getStringCellValue());
			assertEquals(5, sheet.getRow(2).getCell(2).getNumericCellValue());
		}
	}

	@Test
	void theExportApiWritesTheReportAndRefusesOthers() throws Exception {
		HttpResponse<String> csv = get("/api/report/" + reportId + "/export/csv");
		assertEquals(200, csv.statusCode(), csv.body());
		// The CSV is sent with a Content-Disposition naming raport.csv.
		assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").contains("raport.csv"));
		assertTrue(csv.body().contains("admin"), csv.body());

		// An id 100000 beyond the saved report must be refused with 403 rather than exported.
		assertEquals(403, get("/api/report/" + (reportId + 100000) + "/export/csv").statusCode());
	}

	@Test
	void aJasperReportIsDefinedAndRunsAsPdf() throws Exception {
		String jasperName = "jasper " + System.nanoTime();
		// The report definition is passed as the absolute file path of the jrxml under the test
		// resources.
		post("/JasperReportCreate.do", Map.of("reportName", jasperName, "reportDescr", "logins",
				"reportDefinitionPath", Paths.get("src/test/resources/reports/users.jrxml").toAbsolutePath().toString()));
		long id = reportId(jasperName);
		HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(baseUrl + "/ReportCreate.do?reportId=" + id
				+ "&reportType=pdf")).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, pdf.statusCode());
		// Only the first five bytes are decoded to test for the %PDF header. The whole body is
		// decoded only for the failure message.
		assertTrue(new String(pdf.body(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"),
				new String(pdf.body(), StandardCharsets.UTF_8));

		String html = get("/ShowJasperRaportResult.do?reportId=" + id + "&reportType=html&external=true").body();
		assertTrue(html.contains(">admin<"), html);

		// A definition path that points at no file must give a non-empty error message.
		String missing = post("/JasperReportCreate.do", Map.of("reportName", jasperName + " 2", "reportDefinitionPath", "/nowhere.jrxml")).body();
		assertTrue(missing.matches("(?s).*errorMessage: [^<\\s][^<]*</div>.*"), missing);

		// A reportId that names no saved report must lead to an error element in the page.
		String unknown = post("/JasperReportCreate.do", Map.of("reportId", "999999999", "reportName", jasperName + " 3",
				"reportDefinitionPath", Paths.get("src/test/resources/reports/users.jrxml").toAbsolutePath().toString())).body();
		assertTrue(unknown.contains("class=\"error\""), unknown);
	}

	@Test
	void aReportIsEditedAndShared() throws Exception {
		String edition = get("/EditionReports.do?reportId=" + reportId).body();
		// The edit form comes prefilled with the report's name and query.
		assertTrue(edition.contains("name=\"reportName\" value=\"" + name + "\"") && edition.contains("select userid as login"), edition);

		String changed = post("/ChangeReport.do", Map.of("reportId", String.valueOf(reportId), "reportName", name + " v2",
				"reportDescr", "who", "sqlQuery", QUERY, "showFormOnResult", "", "canFilterResult", "on")).body();
		assertTrue(changed.contains("class=\"success\""), changed);
		// Renaming keeps the id, so the new name resolves to the same report.
		assertEquals(reportId, reportId(name + " v2"));

		post("/AddReportShare.do?reportId=" + reportId, Map.of("userName", "everyone", "isGroup", "true"));
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select accesslevel from pm_reports where id = ?")) {
			ps.setLong(1, reportId);
			try (ResultSet rows = ps.executeQuery()) {
				rows.next();
				// Sharing with the everyone group turns the report's access level to public.
				assertEquals("public", rows.getString(1));
			}
		}
	}

	@Test
	void anExternalRunGivesAUserNameParameterTheSessionUser() throws Exception {
		String whoami = "whoami " + System.nanoTime();
		// variable[0] declares the jrxml parameter "who" with the value USERNAME.
		post("/JasperReportCreate.do", Map.of("reportName", whoami, "reportDefinitionPath",
				Paths.get("src/test/resources/reports/whoami.jrxml").toAbsolutePath().toString(), "variable[0].name", "who",
				"variable[0].viewname", "Who", "variable[0].value", "USERNAME"));
		String html = get("/ShowJasperRaportResult.do?reportId=" + reportId(whoami) + "&reportType=html&external=true&who=jan").body();
		// The URL passes another user for "who", yet the output names admin, because a USERNAME
		// parameter takes the session's user.
		assertTrue(html.contains("user admin"), html);
	}

	@Test
	void anotherUsersReportIsNeitherSharedNorChanged() throws Exception {
		// The report is handed to another owner, so the admin's requests below act on a report
		// that is not theirs.
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("update pm_reports set username = ? where id = ?")) {
			ps.setString(1, "jan");
			ps.setLong(2, reportId);
			ps.executeUpdate();
		}

		post("/AddReportShare.do?reportId=" + reportId, Map.of("userName", "everyone", "isGroup", "true"));
		post("/JasperReportCreate.do", Map.of("reportId", String.valueOf(reportId), "reportName", name + " taken",
				"reportDefinitionPath", Paths.get("src/test/resources/reports/users.jrxml").toAbsolutePath().toString()));
		post("/ChangeReport.do", Map.of("reportId", String.valueOf(reportId), "reportName", name + " changed", "reportDescr", "who",
				"sqlQuery", QUERY, "showFormOnResult", "", "canFilterResult", ""));
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select accesslevel, reportname,"
				+ " (select count(*) from pm_reportsprotection where reportid = ?) from pm_reports where id = ?")) {
			ps.setString(1, String.valueOf(reportId));
			ps.setLong(2, reportId);
			try (ResultSet rows = ps.executeQuery()) {
				rows.next();
				// The three values are joined with "|" for a single assertion. Unchanged means
				// "private|" plus the old name plus "|0": still private, not renamed, and with no
				// share rows.
				assertEquals("private|" + name + "|0", rows.getString(1) + "|" + rows.getString(2) + "|" + rows.getInt(3));
			}
		}
	}

	private static long reportId(String reportName) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select id from pm_reports where reportname = ?")) {
			ps.setString(1, reportName);
			try (ResultSet rows = ps.executeQuery()) {
				// Fails with the report name when no row exists, instead of letting getLong throw.
				assertTrue(rows.next(), "no report " + reportName);
				return rows.getLong(1);
			}
		}
	}
}
