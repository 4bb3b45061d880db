package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.Process;

import java.util.Date;

/**
 * An activity of a process of the workflow engine.
 */
public interface Activity {

	Long getObjectId();

	String getActivityId();

	String getActivityDefId();

	String getProcessId();

	/** The process; null when the activity was not read with it. */
	Process getProcess();

	String getName();

	String getDescription();

	ActivityState getState();

	/** Login of the user who accepted (performs) the activity, or null. */
	String getPerformer();

	Date getActivated();

	Date getAccepted();

	Date getLastStateTime();
}
