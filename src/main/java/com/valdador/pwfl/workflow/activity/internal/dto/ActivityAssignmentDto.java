package com.valdador.pwfl.workflow.activity.internal.dto;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An open activity of a process with the users it is assigned to. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityAssignmentDto {

	private String processId;
	private String activityId;
	private String activityName;
	private Date assignDate;
	/** Whether one of the users has accepted it. */
	private boolean assigned;
	/** The real names of the users, separated by ", ". */
	private String assignees;
}
