/*
 * Fills a document template with data from a workflow process or activity and writes the result as
 * a PDF or DOCX file. Every public generate overload funnels into the private generate method.
 * That method finds the template path by name for the process's definition unless a path is given,
 * builds the context map, lays caller mappings over it and hands everything to PrepeareDoc.
 * generateAndAttach generates into a temporary file, archives and attaches it, then deletes the
 * file. generateDocumentUUID keeps the PDF bytes in a static map under a random UUID, and
 * getTemporaryDocument removes and returns them, so each document can be fetched only once.
 */
package com.valdador.cuf.template;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.util.TemporaryFile;
import com.valdador.cuf.util.template.WordTemplateUtil;
import com.valdador.cuf.web.dto.template.DocumentInfo;
import com.valdador.cuf.web.dto.template.WordTemplateForm;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.persistence.NoResultException;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;

@Service
@Provides(WordTemplateService.class)
public class WordTemplateService {

	@Autowired
	private ProcessService processService;
	@Autowired
	private ActivityService activityService;
	@Autowired
	private DocumentTemplateService templateService;
	
	public enum OutputFormat {
		PDF,
		DOCX
	}
	
	/**
	 * Static, so the map is shared by every instance. An entry stays until getTemporaryDocument
	 * removes it.
	 */
	private static ConcurrentMap<UUID, InputStream> oneTimeDocuments = new ConcurrentHashMap<>();
	
	private void generate(File output, String templateName, String processId, 
			String activityId, Map<String, Object> mappings, 
			OutputFormat format, String templatePath) throws NoResultException {

		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, "processDefinition");
		ProcessDefinition processDefinitionEntity = process.getProcessDefinition();

		// A caller-supplied template path skips the lookup, so templateName is then unused.
		if (templatePath == null) {
			DocumentTemplateTable template = templateService.getByNameAndProcess(templateName, 
					processDefinitionEntity.getProcessDefinitionId());
	
			// A template name unknown for this process definition ends with
			// IllegalArgumentException before any output is written.
			if (template == null) {
				throw new IllegalArgumentException("Document template with name [" + templateName + "] not found");
			}
			templatePath = template.getTemplatePath();
		}

		String outputPath = output.getAbsolutePath();
		Map<String, Object> context;
		// With an activity id the activity's context is used; with null the whole process context
		// is used.
		if (activityId != null) {
			context = activityService.getActivityContext(processId, activityId);
		} else {
			context = processService.getProcessContext(processId);
		}
        // putAll lets caller mappings override context entries with the same key: context
        // {amount=10} plus mappings {amount=20} yields amount=20.
        if ((mappings != null) && !mappings.isEmpty()) {
            context.putAll(mappings);
        }
		
		// The last argument is true only for OutputFormat.PDF and false for DOCX.
		PrepeareDoc.prepareDocument(templatePath, outputPath, context, 
				null, "@", processId, null, null, format == OutputFormat.PDF);
	}
	
	/**
	 * Process overloads pass a null activity id so that process-level context is used; null
	 * mappings and template path mean no overrides and a lookup by name.
	 */
	public void generateForProcess(File output, String templateName, String processId, OutputFormat format) {
		generate(output, templateName, processId, null, null, format, null);
	}
	
	public void generateForProcess(File output, String templateName, String processId, 
			Map<String, Object> mappings, OutputFormat format) {
		generate(output, templateName, processId, null, mappings, format, null);
	}

	public void generateForProcess(File output, String templateName, String processId, 
			Map<String, Object> mappings, OutputFormat format, String templatePath) {
		generate(output, templateName, processId, null, mappings, format, templatePath);
	}
	
	public void generateForActivity(File output, String templateName, String processId, 
			String activityId, OutputFormat format) {
		generate(output, templateName, processId, activityId, null, format, null);
	}
	
	public void generateForActivity(File output, String templateName, String processId, String activityId,
			Map<String, Object> mappings, OutputFormat format) {
		generate(output, templateName, processId, activityId, mappings, format, null);
	}

	public void generateForActivity(File output, String templateName, String processId, String activityId, 
			Map<String, Object> mappings, OutputFormat format, String templatePath) {
		generate(output, templateName, processId, activityId, mappings, format, templatePath);
	}
	
	public DocumentInfo generateAndAttach(WordTemplateForm config) throws Exception {
		DocumentInfo doc = new DocumentInfo();

		// The finally block deletes the temporary file whether generation and archiving succeed or
		// throw.
		File document = TemporaryFile.create();
		try {
			this.generateForProcess(document, config.getTemplate(), config.getProcessId(), 
					config.getMappings(), config.getFormat(), config.getTemplatePath());

			WfDocument wfDoc = WordTemplateUtil.archiveAndAttachToProcess(document, config.getProcessId(), 
					config.getActivityId(), config.getDocumentClass(), config.getTemplate(), config.getFormat(), 
					config.isAttachToProcess(), config.isNewVersion(), config.getDocumentName());

			// Only the archived file's id goes back to the caller.
			doc.setId(wfDoc.getFile().getId());
		} finally {
			FileUtils.deleteQuietly(document);
		}

		return doc;
	}
	
	public String generateDocumentUUID(WordTemplateForm config) throws IOException {
		File document = TemporaryFile.create();
		InputStream is;
		try {
			// Output is always PDF, whatever format the form holds, and the form's template path
			// is not passed, so the template is always looked up by name.
			this.generateForProcess(document, config.getTemplate(), config.getProcessId(),
					config.getMappings(), OutputFormat.PDF);

			// The stream is handed out only once, by getTemporaryDocument()
			is = new ByteArrayInputStream(FileUtils.readFileToByteArray(document));
		} finally {
			// The bytes are already in memory, so deleting the file does not affect the stream.
			FileUtils.deleteQuietly(document);
		}
		
		UUID id = UUID.randomUUID();
		oneTimeDocuments.put(id, is);
		
		return id.toString();
	}
	
	public InputStream getTemporaryDocument(String uuid) throws IOException {
		// A malformed string makes UUID.fromString throw IllegalArgumentException.
		UUID id = UUID.fromString(uuid);
				
		// remove makes retrieval one-time: a second call with the same id finds null and throws.
		InputStream is = oneTimeDocuments.remove(id);
		if (is == null) {
			throw new HttpServerErrorException(HttpStatus.NOT_FOUND);
		}
		
		return is;
	}
}
