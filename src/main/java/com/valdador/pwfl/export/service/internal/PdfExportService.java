/*
 * Renders the model as a landscape A4 PDF table with the com.lowagie PDF library. export builds
 * the table and picks a font, then attaches a writer with a page event to the caller's stream. It
 * fills the table with header and data cells, then opens the document, adds the table and closes
 * it. The context object carries the table and the font through these steps.
 */
package com.valdador.pwfl.export.service.internal;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PdfExportService implements AbstractExportService {

    @Override
    @SneakyThrows
    public void export(ExportModel model, OutputStream out) {
        PdfExportContext context = initTable(model);
        // Landscape A4 with margins of 60 points left and right and 40 top and bottom.
        Document document = new Document(PageSize.A4.rotate(), 60, 60, 40, 40);
        document.addCreationDate();
        // An empty phrase with numbering on makes the footer show only the page number, centered
        // and without a border.
        HeaderFooter footer = new HeaderFooter(new Phrase("", context.getSmallFont()), true);
        footer.setBorder(Rectangle.NO_BORDER);
        footer.setAlignment(Element.ALIGN_CENTER);
        // The writer must be attached to the document before it is opened so that the content
        // reaches the stream.
        generateHeaderAndFooter(model, context, document, out);
        generatePDFTable(model, context);
        // The footer is set before open so it applies from the first page; close writes the
        // remaining output.
        document.setFooter(footer);
        document.open();
        document.add(context.getTable());
        document.close();
    }

    @Override
    public boolean supports(ExportExtension extension) {
        return extension == ExportExtension.PDF;
    }

    private PdfExportContext initTable(ExportModel model) throws BadElementException {
        // One table column per model column; cells are added left to right and wrap to the next
        // row after the last column.
        Table tablePDF = new Table(model.getColumns().size());
        initializeColumnWidths(model, tablePDF);
        tablePDF.getDefaultCell().setVerticalAlignment(Cell.ALIGN_TOP);
        // Fitting cells to the page keeps a cell from being split across pages; a width of 100 is
        // a percentage of the usable page width.
        tablePDF.setCellsFitPage(true);
        tablePDF.setWidth(100);
        tablePDF.setPadding(2);
        tablePDF.setSpacing(0);
        // Helvetica 7 pt black is the fallback; any failure reading Arial.ttf from this class's
        // package or building the embedded Identity-H font is only logged, and the fallback stays
        // in use.
        Font smallFont = new Font(Font.HELVETICA, 7f, Font.NORMAL, new Color(0, 0, 0));
        try {
            byte[] bytes;
            try (InputStream stream = PdfExportService.class.getResourceAsStream("Arial.ttf")) {
                bytes = RandomAccessFileOrArray.InputStreamToArray(stream);
            }
            BaseFont baseFont = BaseFont.createFont("Arial.ttf", BaseFont.IDENTITY_H, true, true, bytes, null);
            smallFont = new Font(baseFont, 7f, Font.NORMAL, new Color(0, 0, 0));
        } catch (Exception ex) {
            log.warn("Cannot load Arial font: " + ex.getMessage());
        }
        return new PdfExportContext(tablePDF, smallFont);
    }

    @SneakyThrows
    private void generateHeaderAndFooter(ExportModel model, PdfExportContext context, Document document, OutputStream out) {
        PdfWriter writer = PdfWriter.getInstance(document, out);
        // HeaderFooterEvent receives the title, the current user's full name, the document and the
        // font for its page events.
        writer.setPageEvent(new HeaderFooterEvent(model.getTitle(),
                UserContext.current().getUser().getFullName(),
                document,
                context.getSmallFont()));
    }

    @SneakyThrows
    private void initializeColumnWidths(ExportModel model, Table tablePDF) {
        // Widths are relative, so each of n columns gets 1/n of the table; with 4 columns every
        // entry is 0.25.
        float totalWidth = 1;
        int columnsSize = model.getColumns().size();
        float singleColumnWidth = totalWidth / columnsSize;
        float[] widths = new float[columnsSize];
        Arrays.fill(widths, singleColumnWidth);
        tablePDF.setWidths(widths);
    }

    private void generatePDFTable(ExportModel model, PdfExportContext context) {
        generateHeaders(model, context);
        // endHeaders marks the rows added so far as the header that the table repeats when it
        // continues onto a new page.
        context.getTable().endHeaders();
        generateRows(model, context);
    }

    private void generateHeaders(ExportModel model, PdfExportContext context) {
        model.getColumns().forEach(column -> {
            String headerName = column.getName();
            Cell cell = getCell(headerName, context.getSmallFont());
            // A gray fill of 0.9 gives header cells a light gray background.
            cell.setGrayFill(0.9f);
            cell.setHeader(true);
            context.getTable().addCell(cell);
        });
    }

    private void generateRows(ExportModel model, PdfExportContext context) {
        List<ExportColumn> columns = model.getColumns();
        // The row count comes from the first column; cells go row by row across all columns,
        // matching the table's column count.
        int rowsNumber = columns.get(0).getRows().size();
        for (int i = 0; i < rowsNumber; i++) {
            for (ExportColumn column : columns) {
                String stringValue = column.getRows().get(i).getValue();
                Cell cell = getCell(stringValue, context.getSmallFont());
                context.getTable().addCell(cell);
            }
        }
    }

    @SneakyThrows
    private Cell getCell(String value, Font smallFont) {
        // trimToEmpty turns null into an empty string and strips surrounding whitespace before the
        // value becomes a chunk in the given font.
        Cell cell = new Cell(new Chunk(StringUtils.trimToEmpty(value), smallFont));
        cell.setVerticalAlignment(Cell.ALIGN_TOP);
        cell.setLeading(8);
        return cell;
    }
}
