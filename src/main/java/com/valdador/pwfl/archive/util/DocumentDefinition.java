package com.valdador.pwfl.archive.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What a new document (or a new version of one) is made of: the content, its class, index values
 * (index id to value), who adds it and the process or task it is attached to.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentDefinition {

	/** Empty until set: a definition without content reserves an empty file whose path the caller writes. */
	private InputStream inputStream = new ByteArrayInputStream(new byte[0]);

	private String fileName;

	private String description;

	private Long documentClassId;

	private Map<Long, Object> indexes = new HashMap<>();

	private String userName;

	private String processId;

	private String activityId;

	/** Attach to a closed process when it has no open task. */
	private boolean attachToClosedActivities;

	/** Store as a new version of the one document whose indexes are the same. */
	private boolean saveAsNewVersion;

	/** With saveAsNewVersion: match null index values too (else only the given values). */
	private boolean exactIndexesCheck;

	/** Text found by OCR; when given it is indexed for full-text search instead of the content. */
	private String OCRContent;

	public boolean getExactIndexesCheck() {
		return exactIndexesCheck;
	}

	public String getOCRContent() {
		return OCRContent;
	}

	public void setOCRContent(String OCRContent) {
		this.OCRContent = OCRContent;
	}
}
