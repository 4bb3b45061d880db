/*
 * Saves a generated file in the archive. The document class is resolved from an id or a name, and
 * a file name with the output format's extension is built. A DocumentDefinition is then filled and
 * given a stream of the file, and the document is read back by the id of the file that the saver
 * returns.
 */
package com.valdador.cuf.util.template;

import com.valdador.cuf.template.WordTemplateService.OutputFormat;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;

/**
 * Storing documents generated from templates in the archive.
 */
public final class WordTemplateUtil {

	private WordTemplateUtil() {
	}

	/**
	 * Stores the file as a document of the class (id or name), named documentName (else the
	 * template's name) with the format's extension; with attachToProcess it is attached to the
	 * process (and task). Returns the stored document.
	 */
	public static WfDocument archiveAndAttachToProcess(File document, String processId, String activityId, String documentClass,
			String template, OutputFormat format, boolean attachToProcess, boolean newVersion, String documentName) throws IOException {
		DocumentClass dc = findDocumentClass(documentClass);
		if (dc == null) {
			throw new IllegalArgumentException("Document class [" + documentClass + "] not found");
		}
		// Any format other than DOCX gets .pdf. With documentName blank and template Offer, the
		// name becomes Offer.pdf, while Report.PDF keeps its name because the check is
		// case-insensitive.
		String extension = format == OutputFormat.DOCX ? ".docx" : ".pdf";
		String name = StringUtils.defaultIfBlank(documentName, template);
		if (!name.toLowerCase().endsWith(extension)) {
			name += extension;
		}
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(dc.getId());
		definition.setFileName(name);
		definition.setDescription(template);
		definition.setUserName(UserContext.current().name());
		definition.setSaveAsNewVersion(newVersion);
		if (attachToProcess) {
			definition.setProcessId(processId);
			definition.setActivityId(activityId);
		}
		// The stream stays open through both the save and the lookup and is closed afterwards; the
		// file itself is not deleted here.
		try (InputStream is = Files.newInputStream(document.toPath())) {
			definition.setInputStream(is);
			WfFile file = SpringContext.getBean(FileService.class).getFileSaver().addFile(definition);
			return SpringContext.getBean(DocumentService.class).getDocument(file.getId());
		}
	}

	private static DocumentClass findDocumentClass(String documentClass) {
		DocumentClassService service = SpringContext.getBean(DocumentClassService.class);
		// A string of digits only, such as 12, is looked up by id; other text, such as Invoices,
		// is looked up by name; blank or null gives null.
		if (StringUtils.isNumeric(documentClass)) {
			return service.get(Long.valueOf(documentClass));
		}
		return StringUtils.isBlank(documentClass) ? null : service.getDocumentClass(documentClass);
	}
}
