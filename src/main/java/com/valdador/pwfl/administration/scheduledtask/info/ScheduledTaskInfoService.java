/*
 * Builds and stores scheduled tasks that run a named method, through the fluent TaskCreation.
 * fromMethod must come before withParameter, because positions are checked against its parameter
 * types. createTask validates the settings, finds or creates the category and adds one parameter
 * row per method parameter. It then hands the task to ScheduledTaskService. ParameterCreation
 * writes into the value map of the TaskCreation that opened it.
 */
package com.valdador.pwfl.administration.scheduledtask.info;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Creates stored tasks from code:
 * {@code beginTaskCreation().fromMethod(...).withFirstRun(...)...withParameter(0).withValue(...).createTask()}.
 */
@Service
public class ScheduledTaskInfoService {

	@Autowired
	private ScheduledTaskService scheduledTaskService;

	public TaskCreation beginTaskCreation() {
		return new TaskCreation();
	}

	public class TaskCreation {

		private String className;
		private String methodName;
		/**
		 * Empty until fromMethod is called, so withParameter rejects every position before then.
		 */
		private Class<?>[] parameterTypes = new Class<?>[0];
		private Date firstRun;
		private Long period;
		private String name;
		private String description;
		private boolean active;
		private boolean runOnce;
		private boolean saveHistory;
		private String category;
		/**
		 * Values by parameter position; a position never set gives a row with a null value.
		 */
		private final Map<Integer, String> values = new TreeMap<>();

		public TaskCreation fromMethod(Class<?> taskClass, String methodName, Class<?>... parameterTypes) {
			this.className = taskClass.getName();
			this.methodName = methodName;
			this.parameterTypes = parameterTypes;
			return this;
		}

		public TaskCreation withFirstRun(Date firstRun) {
			this.firstRun = firstRun;
			return this;
		}

		public TaskCreation withPeriodDays(Long days) {
			// Converts days to milliseconds, e.g. 1 day gives 86400000; null leaves the period
			// unset.
			this.period = days == null ? null : TimeUnit.DAYS.toMillis(days);
			return this;
		}

		public TaskCreation withName(String name) {
			this.name = name;
			return this;
		}

		public TaskCreation withDescription(String description) {
			this.description = description;
			return this;
		}

		public TaskCreation withActive(boolean active) {
			this.active = active;
			return this;
		}

		public TaskCreation withRunOnce(boolean runOnce) {
			this.runOnce = runOnce;
			return this;
		}

		public TaskCreation withSaveHistory(boolean saveHistory) {
			this.saveHistory = saveHistory;
			return this;
		}

		public TaskCreation withCategory(String category) {
			this.category = category;
			return this;
		}

		public ParameterCreation withParameter(int position) {
			// Valid positions run from 0 to the number of parameter types minus one.
			if (position < 0 || position >= parameterTypes.length) {
				throw new IllegalArgumentException("The method has no parameter at position " + position);
			}
			return new ParameterCreation(position);
		}

		/**
		 * Stores the task (every method parameter, unset ones without value) and plans it when active.
		 */
		public ScheduledTasksTable createTask() {
			if (className == null || firstRun == null) {
				throw new IllegalStateException("A scheduled task needs a method and a first run");
			}
			ScheduledTaskCategory taskCategory = null;
			// A category name is looked up first; an unknown name stores a new category before the
			// task itself is stored.
			if (category != null) {
				taskCategory = ScheduledTaskCategoryDAO.getByName(category);
				if (taskCategory == null) {
					taskCategory = new ScheduledTaskCategory(category);
					ScheduledTaskCategoryDAO.save(taskCategory);
				}
			}
			// The first run is passed into two date arguments of the constructor, and the argument
			// after them is null.
			ScheduledTasksTable task = new ScheduledTasksTable(name, description, active, className, methodName,
					firstRun, firstRun, null, runOnce, period, saveHistory, taskCategory);
			for (int i = 0; i < parameterTypes.length; i++) {
				// Each row stores the parameter's class name, its value or null, and its position
				// i.
				task.getScheduled_tasks_parameters()
						.add(new ScheduledTasksParametersTable(task, parameterTypes[i].getName(), values.get(i), i));
			}
			scheduledTaskService.addScheduledTask(task);
			return task;
		}

		public class ParameterCreation {

			private final int position;

			ParameterCreation(int position) {
				this.position = position;
			}

			/**
			 * Setting the same position twice keeps the last value.
			 */
			public TaskCreation withValue(String value) {
				values.put(position, value);
				return TaskCreation.this;
			}
		}
	}
}
