package com.valdador.pwfl.workflow.process;

/**
 * Look-ups of processes.
 */
public interface ProcessFinder {

	/** The id of the process that holds the activity, or null. */
	String findProcessIdByActivityId(String activityId);
}
