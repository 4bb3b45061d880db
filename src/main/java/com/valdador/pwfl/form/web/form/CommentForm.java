package com.valdador.pwfl.form.web.form;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A new comment of a task. */
@Data
@NoArgsConstructor
public class CommentForm {

	private String processId;
	private String activityId;
	private String comment;
}
