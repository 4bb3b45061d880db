/*
 * Carries one archive search hit to the form: the ids of the document, its file and its class, the
 * file's details, and the index values keyed by index id.
 */
package com.valdador.pwfl.form.dto.documents;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document found in the archive from the form.
 */
@Getter
@Setter
@NoArgsConstructor
public class ArchiveDocumentDto {

	private Long fileId;
	private Long documentId;
	private Long documentClassId;
	private String fileName;
	private String description;
	private String uploader;
	private Date date;
	private Map<Long, Object> indexes;
}
