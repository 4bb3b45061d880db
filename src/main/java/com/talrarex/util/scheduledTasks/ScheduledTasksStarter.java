/*
 * Listens for Spring context refreshes and starts the shared ScheduledTasksManager for the root
 * context only; the bean's destruction drops every plan.
 */
package com.talrarex.util.scheduledTasks;

import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Starts the scheduled tasks once the root Spring context is up and stops them with it.
 */
@Component
public class ScheduledTasksStarter implements ApplicationListener<ContextRefreshedEvent> {

	private static Logger log = Logger.getLogger(ScheduledTasksStarter.class);

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Child contexts also send refresh events; only the root one starts the manager.
		if (event.getApplicationContext().getParent() != null) {
			return;
		}
		try {
			// Failure is logged, not rethrown, so context startup goes on.
			ScheduledTasksManager.getInstance().start();
		} catch (Exception e) {
			log.error("Scheduled tasks could not be started", e);
		}
	}

	@PreDestroy
	public void stop() {
		ScheduledTasksManager.getInstance().stop();
	}
}
