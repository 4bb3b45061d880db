package com.valdador.pwfl.form.dto.documents;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A document attached to a process, with the task it was attached in.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentAttachedToProcessDto {

	private Long fileId;
	private String fileName;
	private Long documentClassId;
	private String documentClassName;
	private String activityId;
	private Date date;
}
