package com.valdador.pwfl.form.dto.comments;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A comment as the comments panel of the task form shows it. */
@Data
@NoArgsConstructor
public class CommentDto {

	private Long id;
	private String processId;
	private String activityId;
	private String activityName;
	private String user;
	private String userRealName;
	private String comment;
	private Date date;
	/** Whether the reader wrote it, and so may delete it. */
	private boolean own;
}
