package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * An event of the task calendar: a task (open, closed, past its deadline or expected) of a process on the day it
 * starts, with the process's colour and the user whose calendar shows it.
 */
@Getter
@Setter
public class EventsData {

	/** openTask, closeTask, deadlineTask or futureTask. */
	private String taskType;
	private String procDefId;
	private String actDefName;
	private String procDefName;
	private String procIds;
	private String assgIds;
	private String procNames;
	private String procDescrs;
	private String actNames;
	private long actStartTime;
	private String sColor;
	private String calendarUsername;

	public EventsData(String taskType, String procDefId, String actDefName, String procDefName, String procIds,
			String assgIds, String procNames, String procDescrs, String actNames, long actStartTime, String sColor) {
		this.taskType = taskType;
		this.procDefId = procDefId;
		this.actDefName = actDefName;
		this.procDefName = procDefName;
		this.procIds = procIds;
		this.assgIds = assgIds;
		this.procNames = procNames;
		this.procDescrs = procDescrs;
		this.actNames = actNames;
		this.actStartTime = actStartTime;
		this.sColor = sColor;
	}
}
