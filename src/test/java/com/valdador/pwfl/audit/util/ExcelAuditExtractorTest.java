/*
 * Inserts two audits for a unique user, a successful AUDIT_LOG_IN lasting 61001 ms and a failed
 * AUDIT_LOG_OUT, and reads them back through the AuditService bean of the running program, sorted
 * by id so the login comes first. ExcelAuditExtractor writes them into a byte buffer, which POI
 * reopens as a workbook. The test checks the sheet name, header cells, row numbering, type label,
 * duration format and font colours.
 */
package com.valdador.pwfl.audit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.ExportConfig;
import com.valdador.pwfl.audit.object.FilterConfig;
import com.valdador.pwfl.audit.service.AuditService;
import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Audit export to XLSX. The extractor has no caller in the repo, so it is called in the running program's
 * Spring context on the audits that the program's audit service finds.
 */
class ExcelAuditExtractorTest extends WebAppTestBase {

	@Test
	void auditsBecomeRowsUnderTheHeaderAndFailuresAreRed() throws Exception {
		// A unique user so the filter finds only the two audits made here.
		String user = "aud-xlsx-" + System.nanoTime();
		// 61001 ms is shown as 1:01.001: one minute, one second and one millisecond.
		insertAudit(user, "AUDIT_LOG_IN", true, 61001);
		insertAudit(user, "AUDIT_LOG_OUT", false, 5);
		FilterConfig filter = new FilterConfig();
		filter.setUserId(user);
		// The first page of up to 10 audits matching the user filter.
		List<Audit> audits = SpringContext.getBean(AuditService.class).getAudits("id", true, 0, 10, filter).getAudits();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// extract writes the whole workbook into out.
		new ExcelAuditExtractor(new ExportConfig(audits, out)).extract();

		try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
			Sheet sheet = book.getSheetAt(0);
			assertEquals("System audit entries", sheet.getSheetName());
			Row header = sheet.getRow(0);
			assertEquals("Lp.", header.getCell(0).getStringCellValue());
			assertEquals("User", header.getCell(1).getStringCellValue());
			assertEquals("Duration", header.getCell(5).getStringCellValue());
			Row first = sheet.getRow(1);
			// The first column holds the 1-based row number as text.
			assertEquals("1", first.getCell(0).getStringCellValue());
			assertEquals(user, first.getCell(1).getStringCellValue());
			assertEquals("Log in", first.getCell(2).getStringCellValue());
			assertEquals("1:01.001", first.getCell(5).getStringCellValue());
			Row failed = sheet.getRow(2);
			assertEquals("2", failed.getCell(0).getStringCellValue());
			// A failed audit's type cell uses the predefined red font colour.
			short red = HSSFColor.HSSFColorPredefined.RED.getIndex();
			assertEquals(red, book.getFontAt(failed.getCell(2).getCellStyle().getFontIndex()).getColor());
			// the user column keeps the plain style even on a failed audit
			assertEquals(book.getFontAt(first.getCell(1).getCellStyle().getFontIndex()).getColor(),
					book.getFontAt(failed.getCell(1).getCellStyle().getFontIndex()).getColor());
			// Header plus the two audits; no other rows are written.
			assertEquals(3, sheet.getPhysicalNumberOfRows());
		}
	}

	private static void insertAudit(String user, String type, boolean success, long duration) throws Exception {
		try (Connection db = db(); PreparedStatement insert = db.prepareStatement("insert into pm_audits (id, userId, ipAddress,"
				+ " threadId, auditType, auditStarted, auditStopped, auditDuration, auditSuccess, auditParams, auditCategory)"
				+ " values (nextval('pm_audits_id_seq'), ?, '127.0.0.1', 't', ?, ?, ?, ?, ?, '', 'AUDIT_LOGGING')")) {
			long now = System.currentTimeMillis();
			insert.setString(1, user);
			insert.setString(2, type);
			insert.setLong(3, now);
			insert.setLong(4, now + duration);
			insert.setLong(5, duration);
			insert.setBoolean(6, success);
			insert.executeUpdate();
		}
	}
}
