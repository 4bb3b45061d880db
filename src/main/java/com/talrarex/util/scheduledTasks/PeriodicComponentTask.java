package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

/**
 * A stored task that runs a scheduled-task component.
 */
public class PeriodicComponentTask extends AbstractPeriodicTask<ComponentTask> {

	public PeriodicComponentTask(ScheduledTasksTable task) {
		super(task);
	}

	@Override
	public ComponentTask createTask() {
		return new ComponentTask(getId());
	}
}
