/*
 * A scheduled task that rebuilds full-text search entries for the stored files of one document
 * class. definition registers the task's id, labels and cancelability, plus two string parameters:
 * a required document class id and an optional file-name mask that defaults to empty. execute
 * loads the class's files and refuses to run when the class has indexing turned off. It then
 * indexes each matching file in a Hibernate transaction through rewriteFullTextSearchIndex,
 * counting successes and failures for the log.
 */
package com.valdador.pwfl.archive.scheduledtask;

import com.talrarex.util.FullTextSearch.IndexFiles;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

@ScheduledTask
public class IndexExistingDocuments {

	@Autowired
	FileFinder fileFinder;
	
	@Autowired
	FileService fileService;
	
	@Autowired
	DocumentClassService documentClassService;

	@Autowired
	DocumentFinder documentFinder;

	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {
		builder.id("index-existing-documents-task-id")
				.name("index-existing-documents-task-name")
				.description("index-existing-documents-description")
				.cancelable()
				.parameter()
					.id("documentclassid")
					.name("index-existing-documents-task-documentClassId-name")
					.description("index-existing-documents-task-documentClassId-description")
					.type(Types.STRING)
				.create()
				.parameter()
					.id("documentmask")
					.name("index-existing-documents-task-documentMask-name")
					.description("index-existing-documents-task-documentMask-description")
					.type(Types.STRING)
					.defaultValue("")
					.optional()
					.create();
	}

	public void execute(@Param("documentclassid") String documentClassId,
						@Param("documentmask") String documentMask,
						Logger log, ScheduledTaskContext context) {
		context.getCancelationHandler().isCanceled();
		List<WfFile> files = fileFinder.getAllDocumentsFromDocumentClass(documentClassId);
		// The id is parsed after the files are loaded, so a non-numeric value throws
		// NumberFormatException before any file is indexed.
		Long docClassId = Long.valueOf(documentClassId);
		DocumentClass documentClass = documentClassService.get(docClassId);
		// An IllegalArgumentException here aborts the whole run before the loop.
		Assert.isTrue(documentClass.isIndexing(), "Klasa dokumentów o id: " + documentClassId
				+ " nie ma włączonego indeksowania");
		long reindexedDocuments = 0;
		long failedDocuments = 0;
		for (WfFile document : files) {
			// Cancellation is checked before each file, and the counts gathered so far are still
			// logged after a break.
			if(context.getCancelationHandler().isCanceled()) {
				break;
			}
			try {
				
				// String.matches requires the whole file name to match the regex, so a mask of
				// .*\.pdf accepts a.pdf but not a.pdf.bak. Files skipped by the mask count toward
				// neither total. An invalid mask throws inside the try, so every file is then
				// counted as failed.
				if (StringUtils.isBlank(documentMask) || document.getFileName().matches(documentMask)) {
					log.info("Indeksuję dokument o id: " + document.getId() + " i nazwie: " + document.getFileName());
					rewriteFullTextSearchIndex(document, documentClass);
					reindexedDocuments++;
				}
			} catch (Exception e) {
				log.error("Wystąpił błąd podczas indeksowania pliku o id: " + document.getId(), e);
				// A failing file is logged and counted, and the loop continues with the next one.
				failedDocuments++;
			}
		}
		
		if (reindexedDocuments > 0L) {
			log.info("Poprawnie zaindeksowano dokumenty: " + reindexedDocuments);
		}
		
		if (failedDocuments > 0L) {
			log.info("Z powodu błędu nie zaindeksowano dokumentów: " + failedDocuments);
		}
	}

	private void rewriteFullTextSearchIndex(WfFile document, DocumentClass documentClass) {
		TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {			
					Map<Long, Object> newIndexes = fileService.getFileIndexes(document.getId(), documentClass.getId());
					// The document id is looked up from the file id inside the same transaction
					// and passed to IndexFiles as a string.
					String documentId = String.valueOf(documentFinder.findByFileId(document.getId(), documentClass.getId()).getId());
					if(documentClass.isIndexing()) {
						IndexFiles.addFile(fileService.getFileInputStream(document.getId()), document, documentClass, documentId, newIndexes);
					}
				});
	}

}
