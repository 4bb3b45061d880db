package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

/**
 * A stored task that calls a method of a class.
 */
public class PeriodicTask extends AbstractPeriodicTask<Task> {

	public PeriodicTask(ScheduledTasksTable task) {
		super(task);
	}

	@Override
	public Task createTask() {
		return new Task(getId());
	}
}
