package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;

/**
 * A file being served: its plain content, extension and MIME type (which read handlers may replace)
 * and who reads it where.
 */
@Getter
public class OpenedFileContext {

	private final WfFile file;
	private final String processId;
	private final String activityId;
	private final String userName;

	@Setter
	private InputStream inputStream;
	/** Without the dot, e.g. "pdf". */
	@Setter
	private String extension;
	@Setter
	private String mimeType;

	public OpenedFileContext(WfFile file, InputStream inputStream, String extension, String mimeType, String processId,
			String activityId, String userName) {
		this.file = file;
		this.inputStream = inputStream;
		this.extension = extension;
		this.mimeType = mimeType;
		this.processId = processId;
		this.activityId = activityId;
		this.userName = userName;
	}
}
