package com.valdador.pwfl.archive;

/**
 * Where a document is added from; it selects the upload right checked on a document class (ALL: either).
 */
public enum DocumentUploadSource {
	ALL,
	ARCHIVE,
	PROCESS
}
