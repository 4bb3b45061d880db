package com.valdador.pwfl.archive;

import java.util.List;

/**
 * Conditions of rights on document classes (DocumentProtection) and the per-resource settings that
 * join them (DocumentClassProtection).
 */
public interface DocumentProtectionService {

	/** All conditions of the class. */
	List<DocumentProtection> getDocumentProtection(Long docClassId);

	/** The conditions that the user or group itself holds on the class. */
	List<DocumentProtection> getDocumentProtectionForResource(String resourceName, Boolean isGroup, Long docClassId);

	/** The conditions shown for a user or group on the class (its own ones). */
	List<DocumentProtection> getDocumentProtectionForUser(String userName, boolean isGroup, Long docClassId);

	Long createDocumentProtection(DocumentProtection protection);

	void deleteDocumentProtection(Long protectionId);

	DocumentClassProtection getDocumentClassProtection(DocumentClassProtectionPk pk);

	/** Creates the settings, or replaces the existing ones of the same key. */
	void createDocumentClassProtection(DocumentClassProtection protection);

	/** Deletes the settings and the conditions of the resource on the class. */
	void deleteDocumentClassProtection(DocumentClassProtectionPk pk);

	void deleteDocumentClassProtection(String resourceName, boolean isGroup, Long docClassId);

	/** Deletes all settings and conditions of a user or group (on every class). */
	void deleteByResource(String resourceName, boolean isGroup);
}
