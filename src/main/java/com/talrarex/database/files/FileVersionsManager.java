package com.talrarex.database.files;

import java.util.List;

/**
 * Finds the newest version of a document.
 */
public class FileVersionsManager {

	/**
	 * The newest version of the document that the file (of any version) belongs to, searched in the
	 * given class with the user's conditions; null when the class holds no such document.
	 */
	public ExtendedDocumentData findNewestVersion(Long fileId, String userName, String docClassId) {
		DocumentSearch search = new DocumentSearch(userName, 0L);
		search.addDocClassRestriction(docClassId);
		search.addNewestOfFileRestriction(fileId);
		search.addOnlyNewestRestriction();
		List<ExtendedDocumentData> docs = search.list();
		return docs.isEmpty() ? null : docs.get(0);
	}
}
