package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.AbstractPeriodicTask;
import com.talrarex.util.scheduledTasks.AbstractTask;

import org.springframework.stereotype.Component;

/**
 * The periodic form in which the scheduler plans a stored task.
 */
@Component
public class PeriodicTaskResolver {

	public AbstractPeriodicTask<? extends AbstractTask> getInstance(ScheduledTasksTable task) {
		return com.talrarex.util.scheduledTasks.PeriodicTaskResolver.getInstance(task);
	}
}
