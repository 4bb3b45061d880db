/*
 * Carries out document operations as operations on the document's file. FileSaver adds and
 * attaches files, FileService reads, detaches and deletes them, FileFinder lists versions, and
 * DocumentFinder reads a document by file id or by document id. Each method except the lookups
 * reads document.getFile(), so the document passed in must have a file.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.AddFileResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("documentService")
@Transactional
public class DocumentServiceImpl implements DocumentService {

	@Autowired
	private FileSaver fileSaver;

	@Autowired
	private FileService fileService;

	@Autowired
	private FileFinder fileFinder;

	@Autowired
	@Qualifier("documentFinder")
	private DocumentFinder documentFinder;

	@Override
	public AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition definition) {
		AddFileResultMeta result = fileSaver.addFileWithMetaResult(definition);
		// The result is read back by the saved file's id; a null savedAsNewVersion counts as
		// false.
		return new AddDocumentResultMeta(getDocument(result.getFile().getId()), Boolean.TRUE.equals(result.getSavedAsNewVersion()));
	}

	@Override
	public WfDocument getDocument(Long fileId) {
		WfFile file = fileService.getFile(fileId, "documentClass");
		// A file with no document class has no document, so the lookup gives null.
		if (file == null || file.getDocumentClass() == null) {
			return null;
		}
		Long docClassId = file.getDocumentClass().getId();
		WfDocument doc = documentFinder.findByFileId(fileId, docClassId);
		if (doc == null) {
			// an older version: the index row holds the newest file of the chain
			WfFileVersion version = fileService.getVersionForFile(fileId);
			// The newest file is tried only when it differs from the given one, so the same id is
			// never looked up twice; for example, file 7 whose chain ends in file 9 is looked up
			// as 9.
			if (version != null && version.getNewestFile() != null && !version.getNewestFile().getId().equals(fileId)) {
				doc = documentFinder.findByFileId(version.getNewestFile().getId(), docClassId);
			}
		}
		return doc;
	}

	@Override
	public WfDocument getDocument(Long documentId, Long documentClassId) {
		return documentFinder.getDocument(documentId, documentClassId);
	}

	@Override
	public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {
		fileSaver.attachFileToProcess(document.getFile().getId(), userName, processId, activityId, false);
	}

	@Override
	public void detachDocumentFromActivity(WfDocument document, String processId, String activityId) {
		fileService.detachFilesFromActivity(Collections.singletonList(document.getFile().getId()), processId, activityId);
	}

	@Override
	public void deleteDocument(WfDocument document) {
		fileService.deleteFile(document.getFile().getId());
	}

	@Override
	public void deleteAllDocumentVersions(WfDocument document) {
		List<WfFileVersion> versions = fileFinder.getAllVersionsForFile(document.getFile().getId());
		// Files are deleted in the reverse of the order FileFinder returns the versions.
		Collections.reverse(versions);
		for (WfFileVersion version : versions) {
			fileService.deleteFile(version.getFile().getId());
		}
	}
}
