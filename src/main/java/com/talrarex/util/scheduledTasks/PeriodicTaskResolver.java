package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

/**
 * Picks the periodic form of a stored task: component tasks run through ComponentTask, the others through Task.
 */
public class PeriodicTaskResolver {

	public static AbstractPeriodicTask<? extends AbstractTask> getInstance(ScheduledTasksTable task) {
		if (ScheduledTasksUtils.isComponent(task)) {
			return new PeriodicComponentTask(task);
		}
		return new PeriodicTask(task);
	}
}
