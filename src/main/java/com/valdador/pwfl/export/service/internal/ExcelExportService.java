/*
 * Builds an xlsx workbook with Apache POI's streaming SXSSF classes. The workbook gets one sheet
 * named after the title, a styled header row of column names at row 0, then one spreadsheet row
 * per model row index below it, with all cells centered. Columns are auto-sized last. export owns
 * the caller's stream and closes it after writing.
 */
package com.valdador.pwfl.export.service.internal;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;

import java.io.OutputStream;
import java.util.List;
import java.util.stream.IntStream;

import lombok.SneakyThrows;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.springframework.stereotype.Service;

@Service
public class ExcelExportService implements AbstractExportService {

    @Override
    @SneakyThrows
    public void export(ExportModel model, OutputStream outputStream) {
        try (SXSSFWorkbook workbook = new SXSSFWorkbook()) {
            buildExcel(model, workbook);
            // The caller's stream is closed here once the workbook has been written, before the
            // workbook itself is closed by the outer block.
            try (OutputStream stream = outputStream) {
                workbook.write(stream);
            }
        }
    }

    @Override
    public boolean supports(ExportExtension extension) {
        return extension == ExportExtension.EXCEL;
    }

    private void buildExcel(ExportModel model, SXSSFWorkbook workbook) {
        SXSSFSheet sheet = workbook.createSheet();
        // Tracking has to start before any rows are written: SXSSF keeps only a window of rows in
        // memory, and autoSizeColumn on an untracked column throws IllegalStateException.
        sheet.trackAllColumnsForAutoSizing();
        // The sheet is named after the model title, with the characters a sheet name may not hold
        // replaced and cut to the length it may have.
        workbook.setSheetName(workbook.getSheetIndex(sheet), WorkbookUtil.createSafeSheetName(model.getTitle()));
        // Order matters: the header goes to row 0, data to rows from 1, and auto-sizing comes last
        // so it measures every written cell.
        createHeaderRow(model, workbook, sheet);
        createDataRows(model, workbook, sheet);
        autoSizeColumns(model, sheet);
    }

    private void createHeaderRow(ExportModel model, SXSSFWorkbook workbook, SXSSFSheet sheet) {
        // One header style is created and shared by every header cell, since a workbook caps how
        // many cell styles it can hold.
        CellStyle headerCellStyle = createHeaderCellStyle(workbook);
        SXSSFRow row = sheet.createRow(0);
        List<ExportColumn> columns = model.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            createHeaderCell(row, i, columns.get(i).getName(), headerCellStyle);
        }
    }

    private void createHeaderCell(SXSSFRow row, Integer columnIndex, String value, CellStyle headerCellStyle) {
        SXSSFCell itemCell = row.createCell(columnIndex);
        itemCell.setCellStyle(headerCellStyle);
        itemCell.setCellValue(new XSSFRichTextString(value));
    }

    private void createDataRows(ExportModel model, SXSSFWorkbook workbook, SXSSFSheet sheet) {
        // A single style is shared by all data cells instead of one per cell, for the same style
        // limit.
        CellStyle cellStyle = createCellStyle(workbook);
        // The row count comes from the first column; model row i goes to sheet row i + 1, so 2
        // data rows land on rows 1 and 2 under the header.
        int dataSize = model.getColumns().get(0).getRows().size();
        for (int i = 0; i < dataSize; i++) {
            SXSSFRow row = sheet.createRow(i + 1);
            createDataRow(i, model, row, cellStyle);
        }
    }

    private void createDataRow(int rowIndex, ExportModel model, SXSSFRow row, CellStyle cellStyle) {
        // Reads each column's value at rowIndex in model order; a column shorter than the first
        // fails with IndexOutOfBoundsException.
        for (int columnIndex = 0; columnIndex < model.getColumns().size(); columnIndex++) {
            ExportColumn column = model.getColumns().get(columnIndex);
            String value = column.getRows().get(rowIndex).getValue();
            createCell(row, columnIndex, value, cellStyle);
        }
    }

    private void createCell(SXSSFRow row, Integer columnIndex, String value, CellStyle cellStyle) {
        SXSSFCell itemCell = row.createCell(columnIndex);
        itemCell.setCellValue(new XSSFRichTextString(value));
        itemCell.setCellStyle(cellStyle);
    }

    /**
     * Header cells use a fine-dot pattern with a blue-grey background colour, centered both ways,
     * with bold white text.
     */
    private CellStyle createHeaderCellStyle(SXSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setFillPattern(FillPatternType.FINE_DOTS);
        style.setFillBackgroundColor(IndexedColors.BLUE_GREY.getIndex());
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        Font font = workbook.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.WHITE.getIndex());
        style.setFont(font);
        return style;
    }

    private CellStyle createCellStyle(SXSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    private void autoSizeColumns(ExportModel model, SXSSFSheet sheet) {
        // Sizes indexes 0 through the column count inclusive; every column was tracked when the
        // sheet was created, so none of these calls throws.
        Integer columnsCount = 1 + model.getColumns().size();
        IntStream.range(0, columnsCount).forEach(sheet::autoSizeColumn);
    }
}
