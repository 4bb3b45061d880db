package com.valdador.pwfl.web.support.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.AbstractResource;

/**
 * Content sent to the browser as a download: a stream with its file name and length, or a file on
 * disk. Spring MVC writes it with its resource converter (type from the file name).
 */
public class DownloadResource extends AbstractResource {

	private final String filename;
	private final long length;
	private final InputStream inputStream;
	private final File file;

	public DownloadResource(String filename, long length, InputStream inputStream) {
		this.filename = filename;
		this.length = length;
		this.inputStream = inputStream;
		this.file = null;
	}

	public DownloadResource(File file) {
		this.filename = file.getName();
		this.length = file.length();
		this.inputStream = null;
		this.file = file;
	}

	@Override
	public String getFilename() {
		return filename;
	}

	@Override
	public long contentLength() {
		return length;
	}

	@Override
	public boolean exists() {
		return file == null || file.exists();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return file != null ? new FileInputStream(file) : inputStream;
	}

	@Override
	public String getDescription() {
		return "Download [" + filename + "]";
	}
}
