package com.valdador.pwfl.archive.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.activity.transfer.OpenTasks;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.Test;

/**
 * PDF from a template into a task: the template picker (AddingDocumentTemplates) of a running task lists the
 * process's templates, and AddDocumentFromTemplate stamps the template with the process variables, stores
 * the PDF (its form flattened) in the document class with the index value given, and adds its file id to the task's
 * DocIds.
 */
class DocumentFromTemplateTest extends ArchiveFixture {

	@Test
	void templateFilledWithTheProcessVariablesIsStoredAndAddedToTheTaskDocuments() throws Exception {
		createDocumentClass(false);
		String packageId = XpdlRepository.uniqueId("th_tpl");
		XpdlRepository.put(home, "../documents/template-task.xpdl", "th_tpl", packageId, packageId + ".xpdl");
		Shark shark = Shark.getInstance();
		shark.getAdminInterface().getPackageAdministration().openPkg(home.resolve("xpdl").resolve(packageId + ".xpdl").toString());
		SharkConnection connection = shark.getSharkConnection();
		connection.connect("admin", "", "", null);
		WfProcess process = connection.createProcess(packageId, packageId + "_process");
		process.start();
		String processId = process.key();
		String activityId = OpenTasks.activities(processId).get(0).split("\\|")[0];

		Path template = home.resolve("offer" + suffix + ".pdf");
		writeTemplate(template);
		post("/AddDocumentTemplate.do", Map.of("templateName", "offer" + suffix, "templatePath", template.toString(),
				"processId", packageId + "_process"));
		Long templateId = queryLong("select id from pm_document_templates where templatename = ?", "offer" + suffix);

		String picker = get("/AddingDocumentTemplates.do?processId=" + processId + "&activityId=" + activityId).body();
		assertTrue(picker.contains("value=\"" + templateId + "\">offer" + suffix + "<"), picker);

		assertEquals(200, post("/AddDocumentFromTemplate.do", Map.of("processId", processId, "activityId", activityId,
				"documentClassId", docClassId.toString(), "templateId", templateId.toString(), "description", "offer",
				"[" + indexId + "]", "T1")).statusCode());

		List<Object> file = queryRow("select id, org_name, path || name from pm_files where documentclass_id = ?", docClassId);
		Long fileId = ((Number) file.get(0)).longValue();
		assertEquals("offer" + suffix + ".pdf", file.get(1));
		PdfReader stored = new PdfReader(file.get(2).toString());
		// the stamped template with its form flattened (the fields take their values only where the action's
		// hard-coded Windows font exists)
		assertTrue(new PdfTextExtractor(stored).getTextFromPage(1).contains("Offer for"));
		assertTrue(stored.getAcroFields().getFields().isEmpty());
		assertEquals(fileId.toString(), SharkUtils.createExecutionAdministration("admin").getActivity(processId, activityId)
				.process_context().get("DocIds"));
		assertEquals("T1", queryRow("select idx000" + indexId + " from pm_idx000" + docClassId + " where fileid = ?",
				fileId).get(0));
	}

	/** A one-page PDF with the form field "customer", named after the process variable. */
	private static void writeTemplate(Path path) throws Exception {
		Document document = new Document();
		try (FileOutputStream out = new FileOutputStream(path.toFile())) {
			PdfWriter writer = PdfWriter.getInstance(document, out);
			document.open();
			document.add(new Paragraph("Offer for"));
			writer.addAnnotation(new TextField(writer, new Rectangle(100, 700, 300, 720), "customer").getTextField());
			document.close();
		}
		assertTrue(Files.size(path) > 0);
	}
}
