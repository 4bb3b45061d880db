/*
 * Merges archive files into one PDF written to the caller's stream. For each id it reads the file
 * record and its whole content, turns the content into a standalone PDF in memory with toPdf, and
 * copies every page of it into one PdfCopy. Unknown ids and formats it cannot convert are skipped,
 * with the second case logged. When nothing was added, one blank page is written so the output is
 * still a valid document.
 */
package com.talrarex.util.DocsMerger;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RandomAccessFileOrArray;
import com.lowagie.text.pdf.codec.TiffImage;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Joins files of the archive into one PDF document: PDF files with all their pages, images (multi-page TIFF
 * page by page) one per page, text files as text. Files of other kinds are left out.
 */
public class DocsMerger {

	private static final Logger log = Logger.getLogger(DocsMerger.class);

	private static final float PAGE_MARGIN = 20f;

	private DocsMerger() {
	}

	public static void merge(List<Long> fileIds, OutputStream outputStream) throws IOException {
		FileService fileService = ServiceFactory.getFileService();
		Document document = new Document();
		try {
			// The PdfCopy has to be tied to the document before open() is called.
			PdfCopy copy = new PdfCopy(document, outputStream);
			document.open();
			int pages = 0;
			for (Long fileId : fileIds) {
				WfFile file = fileService.getFile(fileId);
				if (file == null) {
					continue;
				}
				byte[] content;
				// The whole file is read into memory, because the conversions below need a byte
				// array.
				try (InputStream in = fileService.getFileInputStream(fileId)) {
					content = IOUtils.toByteArray(in);
				}
				byte[] pdf = toPdf(file.getFileName(), content);
				if (pdf == null) {
					log.info("Plik " + file.getFileName() + " (" + fileId + ") nie zostal dolaczony: nieobslugiwany format");
					continue;
				}
				PdfReader reader = new PdfReader(pdf);
				for (int i = 1; i <= reader.getNumberOfPages(); i++) {
					// Page numbers in PdfReader start at 1.
					copy.addPage(copy.getImportedPage(reader, i));
					pages++;
				}
				// Frees the reader's data once its pages are copied, so memory does not grow with
				// the number of files.
				copy.freeReader(reader);
			}
			if (pages == 0) {
				// a PDF needs a page
				PdfReader reader = new PdfReader(textPdf(""));
				// textPdf("") gives a one-page document that holds a single space.
				copy.addPage(copy.getImportedPage(reader, 1));
			}
			document.close();
		} catch (DocumentException e) {
			// DocumentException is wrapped so that callers only have to handle IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	/** The file as a PDF document, or null for a kind of file that is not joined. */
	private static byte[] toPdf(String fileName, byte[] content) throws IOException, DocumentException {
		// PDF and TIFF are recognised by their leading bytes, so a TIFF with an image extension is
		// still converted page by page. Other images and text are recognised only by the file
		// name.
		if (startsWith(content, "%PDF")) {
			return content;
		}
		if (startsWith(content, "II*\0") || startsWith(content, "MM\0*")) {
			RandomAccessFileOrArray tiff = new RandomAccessFileOrArray(content);
			List<Image> images = new ArrayList<Image>();
			int count = TiffImage.getNumberOfPages(tiff);
			for (int i = 1; i <= count; i++) {
				images.add(TiffImage.getTiffImage(tiff, i));
			}
			return imagePdf(images);
		}
		String name = fileName == null ? "" : fileName.toLowerCase();
		if (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif")
				|| name.endsWith(".bmp")) {
			List<Image> images = new ArrayList<Image>();
			// Image.getInstance works out the image format from the bytes themselves.
			images.add(Image.getInstance(content));
			return imagePdf(images);
		}
		if (name.endsWith(".txt")) {
			// Text is always decoded as UTF-8.
			return textPdf(new String(content, StandardCharsets.UTF_8));
		}
		return null;
	}

	private static byte[] imagePdf(List<Image> images) throws DocumentException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4, PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN, PAGE_MARGIN);
		PdfWriter.getInstance(document, out);
		document.open();
		for (Image image : images) {
			// Each image is scaled, keeping its proportions, to fit inside A4 less the 20-point
			// margin on every side.
			image.scaleToFit(PageSize.A4.getWidth() - 2 * PAGE_MARGIN, PageSize.A4.getHeight() - 2 * PAGE_MARGIN);
			document.add(image);
			document.newPage();
		}
		document.close();
		return out.toByteArray();
	}

	private static byte[] textPdf(String text) throws DocumentException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4);
		PdfWriter.getInstance(document, out);
		document.open();
		// Empty text becomes a single space, so the document has content and produces a page.
		document.add(new Paragraph(text.isEmpty() ? " " : text));
		document.close();
		return out.toByteArray();
	}

	/**
	 * Compares the first bytes with the prefix characters cast to bytes; content shorter than the
	 * prefix never matches.
	 */
	private static boolean startsWith(byte[] content, String prefix) {
		if (content.length < prefix.length()) {
			return false;
		}
		for (int i = 0; i < prefix.length(); i++) {
			if (content[i] != (byte) prefix.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
