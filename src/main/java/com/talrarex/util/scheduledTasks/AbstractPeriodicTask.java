package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import java.util.Date;

/**
 * A stored task as the scheduler plans it: its id and the time of its next run. Each run gets a new task object
 * from {@link #createTask()}.
 */
public abstract class AbstractPeriodicTask<T extends AbstractTask> {

	private final Long id;
	private volatile Date nextRun;

	protected AbstractPeriodicTask(ScheduledTasksTable task) {
		this.id = task.getId();
		this.nextRun = task.getNext_run() != null ? task.getNext_run() : task.getFirst_run();
	}

	public Long getId() {
		return id;
	}

	public Date getNextRun() {
		return nextRun;
	}

	void setNextRun(Date nextRun) {
		this.nextRun = nextRun;
	}

	public abstract T createTask();
}
