package com.valdador.pwfl.web.controller.api.scheduledtasks;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file parameter value as received: the id of the stored file (if any), its name, the uploaded content and
 * whether content was uploaded.
 */
@Getter
@AllArgsConstructor
public class FileInfo {

	private final Long fileId;
	private final String fileName;
	private final byte[] content;
	private final boolean uploaded;
}
