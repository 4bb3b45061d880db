package com.valdador.pwfl.archive;

import java.util.List;
import java.util.Map;

/**
 * Lookups of stored files: by id, by index values, by the process or task they are attached to.
 */
public interface FileFinder {

	WfFile get(Long id, String... joins);

	/** Newest files of the class's documents whose indexes hold exactly the given values. */
	List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId);

	/** Files attached to the task, and to its process without a task. */
	List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... joins);

	Long getDocumentsFromActivityCount(String processId, String activityId);

	/** Files attached to the process or any of its tasks. */
	List<WfFile> getDocumentsFromProcess(String processId, String... joins);

	/** Newest files of all documents of the class. */
	List<WfFile> getAllDocumentsFromDocumentClass(String docClassId);

	/** All version rows of the file's document, oldest first. */
	List<WfFileVersion> getAllVersionsForFile(Long fileId);
}
