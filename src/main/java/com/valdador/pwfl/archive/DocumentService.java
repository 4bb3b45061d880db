package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;

/**
 * Documents of the archive: adding, reading by file, attaching to processes and deleting.
 */
public interface DocumentService {

	AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition definition);

	/** The document whose version chain holds the file. */
	WfDocument getDocument(Long fileId);

	WfDocument getDocument(Long documentId, Long documentClassId);

	void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId);

	void detachDocumentFromActivity(WfDocument document, String processId, String activityId);

	/** Deletes the document's file (its newest version). */
	void deleteDocument(WfDocument document);

	void deleteAllDocumentVersions(WfDocument document);
}
