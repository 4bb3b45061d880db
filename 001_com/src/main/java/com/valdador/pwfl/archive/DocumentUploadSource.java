package com.valdador.pwfl.archive;

/**
 * Where a document is added from; it selects the upload right checked on a document class.
 */
public enum DocumentUploadSource {
	ARCHIVE,
	PROCESS
}
