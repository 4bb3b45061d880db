package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.AddFileResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.IOException;

/**
 * Stores files of the archive: new documents, new versions, and their attachment to processes.
 */
public interface FileSaver {

	WfFile addFile(DocumentDefinition definition);

	AddFileResultMeta addFileWithMetaResult(DocumentDefinition definition);

	WfFile attachFileToProcess(Long fileId, String userName, String processId, String activityId, boolean acceptClosed);

	/** Moves the task attachments of the parent file to the file. */
	WfFile updateAttachedFileToProcess(Long fileId, Long parentFileId, String userName);

	/** Stores the definition as the newest version of the parent file's document; returns the new file id. */
	Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws IOException, Exception;
}
