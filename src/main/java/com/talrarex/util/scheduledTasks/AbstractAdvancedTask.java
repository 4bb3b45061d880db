package com.talrarex.util.scheduledTasks;

import org.apache.log4j.Logger;

/**
 * Base of task classes whose methods carry {@link com.talrarex.util.scheduledTasks.annotation.AdvancedTask}: they
 * log to the task log and report their progress while they run.
 */
public abstract class AbstractAdvancedTask {

	protected final Logger taskLog = Logger.getLogger("ScheduledTask." + getClass().getSimpleName());

	/**
	 * Progress from 0 to 1; null when the task does not report it.
	 */
	public Double getProgress() {
		return null;
	}
}
