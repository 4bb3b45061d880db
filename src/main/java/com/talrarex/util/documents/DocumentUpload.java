package com.talrarex.util.documents;

import com.talrarex.database.files.Files;
import com.talrarex.database.files.FilesManager;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.UploadFile;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Storing uploaded content on disk and putting stored files into their class's full-text index.
 */
public final class DocumentUpload {

	private DocumentUpload() {
	}

	/**
	 * Saves the content under a new unique name (keeping the extension of fileName) in the folder of
	 * the stored file fileId; the result gives the new name on disk and the folder.
	 */
	public static UploadFile saveOnDisc(InputStream is, String fileId, String fileName) throws IOException {
		Files stored = new FilesManager().GetFile(Long.valueOf(fileId));
		if (stored == null) {
			throw new IOException("Brak pliku " + fileId);
		}
		String extension = FilenameUtils.getExtension(fileName);
		String name = UUID.randomUUID().toString() + (StringUtils.isEmpty(extension) ? "" : "." + extension);
		File target = new File(stored.getPath(), name);
		java.nio.file.Files.createDirectories(target.getParentFile().toPath());
		java.nio.file.Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		UploadFile uploadFile = new UploadFile();
		uploadFile.setFileName(name);
		uploadFile.setFilePath(stored.getPath());
		return uploadFile;
	}

	/** Indexes the stored content and index values of the file when the class has indexing on. */
	public static void setFullIndexSearch(Long fileId, Long documentId, DocumentClass dc) throws IOException {
		if (dc == null || !dc.isIndexing()) {
			return;
		}
		FileService fileService = SpringContext.getBean(FileService.class);
		WfFile file = fileService.getFile(fileId);
		Map<Long, Object> indexes = fileService.getFileIndexes(fileId, dc.getId());
		try (InputStream is = fileService.getFileInputStream(fileId)) {
			IndexFiles.addFile(is, file, dc, String.valueOf(documentId), indexes);
		}
	}

	/** Indexes the recognised text (OCR) as the file's content when the class has indexing on. */
	public static void setFullIndexSearchWithOCR(Long fileId, Long documentId, DocumentClass dc, String ocrContent,
			Map<Long, Object> indexes) {
		if (dc == null || !dc.isIndexing()) {
			return;
		}
		IndexFiles.addFileOCR(dc.getIndexPath(), ocrContent, String.valueOf(fileId), String.valueOf(documentId), String.valueOf(dc.getId()),
				indexes);
	}
}
