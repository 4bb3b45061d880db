package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Map;

/**
 * Document classes with their indexes and actions: definition, order, rights of users and the
 * storage folder of their files.
 */
public interface DocumentClassService {

	DocumentClass get(Long id, String... joins);

	List<DocumentClass> getAll();

	DocumentClass getDocumentClass(String name, String... joins);

	/** Classes the user may read. */
	List<DocumentClass> getDocumentClassesForUser(String userName);

	/** Classes the user may add documents to from the given place. */
	List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource source);

	/** With withAddingRight, classes the user may add documents to (from the archive or a process); else those he may read. */
	List<DocumentClass> getDocumentClassesForUser(String userName, boolean withAddingRight);

	Long createDocumentClass(DocumentClass dc);

	void updateDocumentClass(DocumentClass dc);

	void deleteDocumentClass(Long id);

	void moveUpDocumentClass(Long id);

	Long addIndexToDocumentClass(Long docClassId, DocumentClassIndex index);

	DocumentClassIndex updateIndexInDocumentClass(Long docClassId, DocumentClassIndex index);

	void deleteDocumentClassIndex(Long indexId);

	void moveUpDocumentClassIndex(Long indexId);

	/** Throws a ServiceException when the index's class already holds documents with a value of it. */
	void validateDocumentClassIndexCanBeEdited(DocumentClassIndex index);

	Long addActionToDocumentClass(Long docClassId, DocumentClassAction action);

	void updateDocumentClassAction(DocumentClassAction action);

	void deleteDocumentClassAction(Long actionId);

	/** Index values (index id to value) with the patterns of their indexes applied to text values. */
	Map<Long, Object> executePatterns(Map<Long, Object> indexes);

	/** Folder (ending with the separator) that new files of the class go to. */
	String getFullPathForDocClass(Long docClassId);

	String getDocumentClassTranslation(Long docClassId, TranslatedFieldType type);

	String getDocumentClassIndexTranslation(Long indexId, TranslatedFieldType type);
}
