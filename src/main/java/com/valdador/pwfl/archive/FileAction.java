package com.valdador.pwfl.archive;

/**
 * What a user may do with a file of the archive.
 */
public enum FileAction {
	DOWNLOAD,
	EDIT,
	CHECK_OUT,
	CHECK_IN,
	CANCEL_CHECK_OUT,
	DELETE
}
