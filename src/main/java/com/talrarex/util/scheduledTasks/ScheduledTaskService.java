package com.talrarex.util.scheduledTasks;

import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to the scheduled-task service for servlets.
 */
public class ScheduledTaskService {

	public static void deleteScheduledTask(Long id) {
		SpringContext.getBean(com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService.class)
				.deleteScheduledTask(id);
	}
}
