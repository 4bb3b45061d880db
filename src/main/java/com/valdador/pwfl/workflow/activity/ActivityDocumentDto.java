package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.archive.DocumentClass;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * A file attached to an activity, as the documents API lists it.
 */
@Getter
@Builder
public class ActivityDocumentDto {

	/** The file id. */
	private final Long id;
	private final String fileName;
	private final String description;
	private final Date fileDate;
	private final Long size;
	private final String uploader;
	private final DocumentClass documentClass;
	/** User name of who attached the file. */
	private final String attacher;
}
