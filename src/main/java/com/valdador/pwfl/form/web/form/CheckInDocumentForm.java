package com.valdador.pwfl.form.web.form;

import lombok.Data;

import org.springframework.web.multipart.MultipartFile;

/**
 * A new version of a checked-out document sent from the task form.
 */
@Data
public class CheckInDocumentForm {

	private MultipartFile file;
	private Long parentFileId;
	private String description;
	private String comment;
	private String processId;
	private String activityId;
}
