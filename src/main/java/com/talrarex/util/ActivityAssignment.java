package com.talrarex.util;

import java.util.Date;

import lombok.Getter;

/**
 * A row of the work list: an open task of the user with its process, when it started, and the page to return to.
 */
@Getter
public class ActivityAssignment {

	private final String processId;
	private final String processName;
	private final String processDescription;
	private final String activityId;
	private final String activityName;
	private final Date startTime;
	private final String redirect;

	public ActivityAssignment(String processId, String processName, String processDescription, String activityId,
			String activityName, Date startTime, String redirect) {
		this.processId = processId;
		this.processName = processName;
		this.processDescription = processDescription;
		this.activityId = activityId;
		this.activityName = activityName;
		this.startTime = startTime;
		this.redirect = redirect;
	}
}
