package com.valdador.pwfl.workflow.archiver;

/**
 * Gives the archiver of a kind of archive.
 */
public class ArchiverFactory {

	public enum ZIP_TYPE {
		SIMPLE_ZIP
	}

	public static ZipArchiver getZipArchiver(ZIP_TYPE type, ZipArchiver.LEVEL level) {
		switch (type) {
			case SIMPLE_ZIP:
			default:
				return new ZipArchiver(level);
		}
	}
}
