package com.valdador.pwfl.workflow.archiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Packs a stream into a zip archive with a single entry, at the chosen compression level.
 */
public class ZipArchiver {

	/** Compression levels 0 (store) to 9 (best). */
	public enum LEVEL {
		_0, _1, _2, _3, _4, _5, _6, _7, _8, _9;

		public int getLevel() {
			return ordinal();
		}
	}

	static final String ENTRY_NAME = "content";

	private final LEVEL level;

	ZipArchiver(LEVEL level) {
		this.level = level;
	}

	/** The zipped content, in memory; the given stream is read to its end but not closed. */
	public InputStream getCompressed(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.setLevel(level.getLevel());
			zip.putNextEntry(new ZipEntry(ENTRY_NAME));
			IOUtils.copy(is, zip);
			zip.closeEntry();
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}
}
