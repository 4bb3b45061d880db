package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Files of the archive: reading, index values, check-out and check-in, deleting and detaching from
 * processes.
 */
public interface FileService {

	WfFile getFile(Long fileId, String... joins);

	void updateFile(WfFile file);

	/** The version row of the file, with its newest file. */
	WfFileVersion getVersionForFile(Long fileId);

	/** Text values (index id to value) turned into the types of the class's indexes. */
	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, Long docClassId);

	/** As convertIndexTypes; with skipUnknown, ids that are no index of the class are dropped instead of refused. */
	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, Long docClassId, boolean skipUnknown);

	/** Index values (index id to value) of the file's document. */
	Map<Long, Object> getFileIndexes(Long fileId, Long docClassId);

	void changeFileIndexes(Long fileId, Map<Long, Object> indexes);

	/**
	 * Changes the index values; with asNewVersionIfPossible, when exactly one other document has
	 * these values, the file becomes its newest version. Returns whether that happened.
	 */
	boolean changeFileIndexesWithResult(Long fileId, Map<Long, Object> indexes, boolean asNewVersionIfPossible);

	void checkOut(Long fileId, String userName);

	void cancelCheckOut(Long fileId);

	Long checkIn(DocumentDefinition definition, Long parentFileId, String comment) throws Exception;

	/** Deletes the file; when it was the newest version, the previous version becomes the document's file. */
	void deleteFile(Long fileId);

	void detachFileFromProcess(Long fileId, String processId);

	void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId);

	List<FileAction> getFileActions(String userName, WfFile file);

	FileSaver getFileSaver();

	/** The stored content, decompressed and decrypted. */
	InputStream getFileInputStream(Long fileId);

	/** Whether the path names a readable file. */
	boolean validateFileExistsAndHasRightsToIt(String path);
}
