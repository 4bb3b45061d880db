package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Fills a Word (.docx) template: each marked name (marker + name + marker, for example @Nazwa@)
 * is replaced by the value of that name, and @processId@ by the process id. The result is written
 * as .docx, or as a PDF of its text (paragraphs and tables).
 */
public final class PrepeareDoc {

	private PrepeareDoc() {
	}

	/**
	 * @param templatePath the .docx template
	 * @param outputPath the file to write
	 * @param values values of the marked names
	 * @param userName the user the document is made for (@userName@); may be null
	 * @param marker the text around names in the template
	 * @param processId the process (@processId@)
	 * @param activityId the task (@activityId@); may be null
	 * @param locale locale of dates; null for the default
	 * @param toPdf whether to write a PDF instead of .docx
	 */
	public static void prepareDocument(String templatePath, String outputPath, Map<String, Object> values, String userName, String marker,
			String processId, String activityId, Locale locale, boolean toPdf) {
		try (InputStream is = new FileInputStream(templatePath); XWPFDocument doc = new XWPFDocument(is)) {
			Replacer replacer = new Replacer(values, marker, locale);
			replacer.extra("processId", processId);
			replacer.extra("activityId", activityId);
			replacer.extra("userName", userName);
			replaceIn(doc.getBodyElements(), replacer);
			for (XWPFHeader header : doc.getHeaderList()) {
				replaceIn(header.getBodyElements(), replacer);
			}
			for (XWPFFooter footer : doc.getFooterList()) {
				replaceIn(footer.getBodyElements(), replacer);
			}
			try (OutputStream os = new FileOutputStream(outputPath)) {
				if (toPdf) {
					writePdf(doc, os);
				} else {
					doc.write(os);
				}
			}
		} catch (IOException | DocumentException e) {
			throw new IllegalStateException("Nie udało się przygotować dokumentu z szablonu " + templatePath, e);
		}
	}

	private static void replaceIn(List<IBodyElement> elements, Replacer replacer) {
		for (IBodyElement element : elements) {
			if (element instanceof XWPFParagraph) {
				replaceIn((XWPFParagraph) element, replacer);
			} else if (element instanceof XWPFTable) {
				for (XWPFTableRow row : ((XWPFTable) element).getRows()) {
					for (XWPFTableCell cell : row.getTableCells()) {
						replaceIn(cell.getBodyElements(), replacer);
					}
				}
			}
		}
	}

	/** Names may be split over runs: the replaced text of the paragraph goes to its first run. */
	private static void replaceIn(XWPFParagraph paragraph, Replacer replacer) {
		String text = paragraph.getText();
		if (text == null || !text.contains(replacer.marker)) {
			return;
		}
		String replaced = replacer.replace(text);
		if (replaced.equals(text)) {
			return;
		}
		List<XWPFRun> runs = paragraph.getRuns();
		if (runs.isEmpty()) {
			return;
		}
		for (int i = runs.size() - 1; i > 0; i--) {
			paragraph.removeRun(i);
		}
		XWPFRun first = runs.get(0);
		String[] lines = replaced.split("\n", -1);
		first.setText(lines[0], 0);
		for (int i = 1; i < lines.length; i++) {
			first.addBreak();
			first.setText(lines[i]);
		}
	}

	private static void writePdf(XWPFDocument doc, OutputStream os) throws DocumentException {
		Document pdf = new Document();
		PdfWriter.getInstance(pdf, os);
		pdf.open();
		for (IBodyElement element : doc.getBodyElements()) {
			if (element instanceof XWPFParagraph) {
				pdf.add(new Paragraph(((XWPFParagraph) element).getText()));
			} else if (element instanceof XWPFTable) {
				XWPFTable table = (XWPFTable) element;
				int columns = 1;
				for (XWPFTableRow row : table.getRows()) {
					columns = Math.max(columns, row.getTableCells().size());
				}
				PdfPTable pdfTable = new PdfPTable(columns);
				for (XWPFTableRow row : table.getRows()) {
					List<XWPFTableCell> cells = row.getTableCells();
					for (int i = 0; i < columns; i++) {
						pdfTable.addCell(i < cells.size() ? cells.get(i).getText() : "");
					}
				}
				pdf.add(pdfTable);
			}
		}
		if (doc.getBodyElements().isEmpty()) {
			pdf.add(new Paragraph(" "));
		}
		pdf.close();
	}

	private static final class Replacer {

		private final Map<String, Object> values;
		private final String marker;
		private final Locale locale;
		private final Map<String, Object> extras = new java.util.HashMap<>();

		Replacer(Map<String, Object> values, String marker, Locale locale) {
			this.values = values;
			this.marker = marker == null || marker.isEmpty() ? "@" : marker;
			this.locale = locale == null ? Locale.getDefault() : locale;
		}

		void extra(String name, Object value) {
			if (value != null) {
				extras.put(name, value);
			}
		}

		/** Replaces each marked name that has a value; other text stays. */
		String replace(String text) {
			StringBuilder out = new StringBuilder();
			int pos = 0;
			while (true) {
				int start = text.indexOf(marker, pos);
				int end = start < 0 ? -1 : text.indexOf(marker, start + marker.length());
				if (end < 0) {
					out.append(text.substring(pos));
					return out.toString();
				}
				String name = text.substring(start + marker.length(), end);
				if (values != null && values.containsKey(name)) {
					out.append(text, pos, start).append(format(values.get(name)));
					pos = end + marker.length();
				} else if (extras.containsKey(name)) {
					out.append(text, pos, start).append(format(extras.get(name)));
					pos = end + marker.length();
				} else {
					// not a name: keep the first marker and go on from the second
					out.append(text, pos, end);
					pos = end;
				}
			}
		}

		private String format(Object value) {
			if (value == null) {
				return "";
			}
			if (value instanceof Date) {
				return new SimpleDateFormat("yyyy-MM-dd", locale).format((Date) value);
			}
			return value.toString();
		}
	}
}
