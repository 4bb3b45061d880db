package com.talrarex.servlet.scheduledTasks;

import org.apache.log4j.Logger;

/**
 * The method that TaskRunTest schedules: it logs one line and returns a result.
 */
public class TaskRunTestTask {

	private static final Logger log = Logger.getLogger(TaskRunTestTask.class);

	public static String greet(String name) {
		log.info("adm-test greets " + name);
		return "hello " + name;
	}
}
