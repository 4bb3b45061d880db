/*
 * Checks that a Word template attached to a process definition is filled with a running process's
 * values. The test starts an order process and writes a one-paragraph DOCX holding the placeholder
 * @processId@. It registers that file in pm_document_templates under the process's definition,
 * then takes WordTemplateService from the Spring context to generate a DOCX for the process.
 * Reading the output text back, it expects the process id in place of the placeholder.
 */
package com.valdador.cuf.template;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.transfer.OpenTasks;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/**
 * Word document from a process definition's template (WordTemplateService, which no code of the
 * repository calls: it is taken from the running program's Spring context).
 */
class WordTemplateServiceTest extends WebAppTestBase {

	@Test
	void processTemplateIsFilledWithTheProcessValues() throws Exception {
		// The started process supplies both the definition that the template is registered for and
		// the value that replaces the placeholder.
		String processId = OpenTasks.startOrder(home, "admin");
		Path template = Files.createTempFile(home, "offer", ".docx");
		try (XWPFDocument doc = new XWPFDocument(); OutputStream os = Files.newOutputStream(template)) {
			doc.createParagraph().createRun().setText("Offer for @processId@");
			doc.write(os);
		}
		// The definition id is found by joining the process to its definition inside the insert,
		// so the template row is keyed by definition rather than by process instance.
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("insert into pm_document_templates "
				+ "(templatename, templatepath, processid) select ?, ?, d.processdefinitionid from processes p "
				+ "join processdefinitions d on d.objectid = p.processdefinition where p.id = ?")) {
			ps.setString(1, "offer");
			ps.setString(2, template.toString());
			ps.setString(3, processId);
			ps.executeUpdate();
		}

		File output = Files.createTempFile(home, "offer-out", ".docx").toFile();
		// The template is looked up by the name "offer" given in the insert, and the result is
		// written to the output file as DOCX.
		SpringContext.getBean(WordTemplateService.class).generateForProcess(output, "offer", processId,
				WordTemplateService.OutputFormat.DOCX);
		// The generated file is parsed again with POI, and its plain text must contain "Offer for
		// " followed by the process id.
		try (InputStream is = Files.newInputStream(output.toPath()); XWPFDocument filled = new XWPFDocument(is);
				XWPFWordExtractor text = new XWPFWordExtractor(filled)) {
			assertTrue(text.getText().contains("Offer for " + processId), text.getText());
		}
	}
}
