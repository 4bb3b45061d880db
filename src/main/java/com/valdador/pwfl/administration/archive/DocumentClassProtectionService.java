package com.valdador.pwfl.administration.archive;

import java.util.List;

/**
 * Rights of users and groups on one document class, as the administration API reads and writes them.
 */
public interface DocumentClassProtectionService {

	/** One entry for every user and group holding a right on the class. */
	List<DocumentClassRightInfo> getDocumentClassRights(Long docClassId);

	DocumentClassRightInfo getDocumentClassRight(String resourceName, boolean isGroup, Long docClassId);

	void addDocumentClassRight(Long docClassId, UpsertDocumentClassRightDto right);

	void updateDocumentClassRight(Long docClassId, UpsertDocumentClassRightDto right);

	/** Deletes the settings and conditions of the resource on the class (its rights stay). */
	void deleteDocumentClassProtection(String resourceName, boolean isGroup, Long docClassId);

	Long addDocumentClassRightCondition(Long docClassId, CreateDocumentRightConditionDto condition);

	void deleteDocumentClassRightCondition(Long conditionId);
}
