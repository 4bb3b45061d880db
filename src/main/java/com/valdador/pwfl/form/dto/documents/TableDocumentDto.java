/*
 * Carries one row of a task's documents table: the file and its document, the class, the upload
 * details and the version state. newest marks whether this file is its version's latest.
 */
package com.valdador.pwfl.form.dto.documents;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document of a task's documents table on the form.
 */
@Getter
@Setter
@NoArgsConstructor
public class TableDocumentDto {

	private Long fileId;
	private Long documentId;
	private Long documentClassId;
	private String documentClassName;
	private String fileName;
	private String description;
	private String uploader;
	private Date date;
	private Integer version;
	private String state;
	private String checkoutUser;
	private boolean newest;
}
