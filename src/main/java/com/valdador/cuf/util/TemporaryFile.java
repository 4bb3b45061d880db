package com.valdador.cuf.util;

import java.io.File;
import java.io.IOException;

/**
 * Empty temporary files for generated documents; the caller deletes them.
 */
public final class TemporaryFile {

	private TemporaryFile() {
	}

	public static File create() throws IOException {
		return File.createTempFile("cuf-", ".tmp");
	}
}
