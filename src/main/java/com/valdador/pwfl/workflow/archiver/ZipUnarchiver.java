package com.valdador.pwfl.workflow.archiver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Unpacks the single entry of a zip archive written by ZipArchiver.
 */
public class ZipUnarchiver {

	/** The content of the first entry, in memory; the given stream is not closed. */
	public InputStream getUncompressed(InputStream is) throws IOException {
		ZipInputStream zip = new ZipInputStream(is);
		ZipEntry entry = zip.getNextEntry();
		if (entry == null) {
			throw new IOException("Archiwum nie zawiera pliku");
		}
		return new ByteArrayInputStream(IOUtils.toByteArray(zip));
	}
}
