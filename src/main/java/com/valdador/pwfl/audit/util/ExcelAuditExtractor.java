/*
 * Writes a list of audit records to an .xlsx spreadsheet through Apache POI's streaming workbook.
 * extract creates the workbook and one sheet, writes a header row, then one row per audit,
 * auto-sizes the columns and writes the result to the configured output stream. The helper methods
 * share cursor state in fields: xlsRow is the row being filled, colNum is the next column, rowNum
 * is the next row, and cell is the cell addCell created last. addStyledCell depends on addCell
 * having just set cell. Failed audits are shown in red.
 */
package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.object.ExportConfig;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ExcelAuditExtractor extends AuditExtractor {
	
	/**
	 * Holds the largest colNum seen after a data row, which is the number of cells in that row.
	 * The header row does not update it.
	 */
	private int maxColumnNum;
	private List<Audit> audits;
	private OutputStream outputStream;
	private SXSSFWorkbook workbook;
	private SXSSFSheet sheet;
	private SXSSFRow xlsRow;
	private SXSSFCell cell;
	
	/**
	 * The header takes row 0, so the first audit lands on row 1.
	 */
	private int rowNum;
	private int colNum;
	
	private SimpleDateFormat dateFormat;
		
	public ExcelAuditExtractor(ExportConfig config) {
		super(config);
		
		this.audits = config.getAudits();
		this.outputStream = config.getOutputStream();
		
		rowNum = 0;
		colNum = 0;
		maxColumnNum = 0;
	}
	
	@Override
	public void extract() throws Exception {
		workbook = new SXSSFWorkbook();
		try {
			sheet = workbook.createSheet(getTextTranslation("Elementy_audytowe_systemu_Plus_Workflow"));
			// Must run before any row is written: the streaming sheet flushes rows out of memory,
			// and autoSizeColumn only works on columns tracked from the start.
			sheet.trackAllColumnsForAutoSizing();
			
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			addHeaders();
			fillSheet();
			
			// Auto-sizes column indexes 0 through maxColumnNum inclusive. With six cells per data
			// row, that is columns 0 to 6.
			IntStream.range(0, maxColumnNum + 1).forEach(column -> sheet.autoSizeColumn(column));
			
			// workbook.write flushes all rows into the stream. Only then can the finally block
			// dispose of the temporary files.
			workbook.write(outputStream);
		} finally {
			// Removes the temporary files the streaming workbook keeps on disk, also when a step above
			// fails. The output stream is left open for the caller.
			workbook.dispose();
		}
	}

	/**
	 * The header starts at column 0 because colNum is still 0 from the constructor. It holds a
	 * literal "Lp." cell, then one translated cell per PdfTableHeaders constant in declaration
	 * order.
	 */
	private void addHeaders() {
		final PdfTableHeaders[] pdfTableHeaders = PdfTableHeaders.values();
		final CellStyle headerStyle = workbook.createCellStyle();
		
		headerStyle.setFillPattern(FillPatternType.FINE_DOTS);
		headerStyle.setFillBackgroundColor(HSSFColor.HSSFColorPredefined.BLUE_GREY.getIndex());
		
		final Font bold = workbook.createFont();
		bold.setBold(true);
		bold.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
		headerStyle.setFont(bold);
		
		// The post-increment places the header at row 0 and leaves rowNum at 1.
		xlsRow = sheet.createRow(rowNum++);
		addStyledCell("Lp.", headerStyle);
		for (int i = 0; i < pdfTableHeaders.length; i++) {
			addStyledCell(getTextTranslation(pdfTableHeaders[i].toString()), headerStyle);
		}
	}

	private void fillSheet() {
		final CellStyle successStyle = workbook.createCellStyle();
		final Font successFont = workbook.createFont();
		successStyle.setFont(successFont);
		
		final CellStyle errorStyle = workbook.createCellStyle();
		final Font redFont = workbook.createFont();
		redFont.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
		errorStyle.setFont(redFont);
		
		// Each audit gets a new row, and colNum is reset so its cells start at column 0.
		for (final Audit audit : audits) {
			xlsRow = sheet.createRow(rowNum++);
			colNum = 0;
			
			final CellStyle currentStyle = audit.isAuditSuccess() ? successStyle : errorStyle;
			
			// rowNum was already incremented, so rowNum - 1 is this row's sheet index. The first
			// audit sits on row 1 and is numbered "1".
			addStyledCell(String.valueOf(rowNum - 1), currentStyle);
			// The user id always uses the plain style, even when the audit failed.
			addStyledCell(audit.getUserId(), successStyle);
			addStyledCell(getAuditTypeTranslation(audit.getAuditType()), currentStyle);
			// The start and stop values are read as epoch milliseconds and formatted in the JVM's
			// default time zone.
			addStyledCell(dateFormat.format(new Date(audit.getAuditStarted())), currentStyle);
			addStyledCell(dateFormat.format(new Date(audit.getAuditStopped())), currentStyle);
			addStyledCell(AuditTools.getDurationValue(audit.getAuditDuration()), currentStyle);
			
			if (colNum > maxColumnNum) {
				maxColumnNum = colNum;
			}
		}
	}

	private void addStyledCell(String cellValue, CellStyle cellStyle) {
		addCell(cellValue);
		cell.setCellStyle(cellStyle);
	}

	/**
	 * Null and empty values are written as "", so every column still gets a cell and the column
	 * positions stay aligned.
	 */
	private void addCell(String cellValue) {
		cellValue = StringUtils.defaultIfEmpty(cellValue, "");
		
		cell = xlsRow.createCell(colNum++);
		cell.setCellValue(new XSSFRichTextString(cellValue));
	}
}
