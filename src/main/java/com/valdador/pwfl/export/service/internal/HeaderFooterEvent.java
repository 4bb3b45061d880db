/*
 * The PDF writer calls onEndPage as each page is finished. The positions come from the margins of
 * the document given at construction, not from the one passed to the event.
 */
package com.valdador.pwfl.export.service.internal;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes the export's title and the exporting user's name at the top of every page of a PDF export.
 */
public class HeaderFooterEvent extends PdfPageEventHelper {

	private final String title;
	private final String userFullName;
	private final Document document;
	private final Font font;

	public HeaderFooterEvent(String title, String userFullName, Document document, Font font) {
		this.title = title;
		this.userFullName = userFullName;
		this.document = document;
		this.font = font;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document pdf) {
		// The baseline sits 10 points above the top margin, in the page's top area. The title is
		// aligned left to the left margin and the name aligned right to the right margin, with no
		// rotation.
		float y = document.top() + 10;
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase(title, font),
				document.left(), y, 0);
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_RIGHT, new Phrase(userFullName, font),
				document.right(), y, 0);
	}
}
