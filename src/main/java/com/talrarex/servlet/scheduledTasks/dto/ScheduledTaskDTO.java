/*
 * Flattens a stored scheduled task and its parameter rows into a bean of strings, boxed flags and
 * numbers for the list servlet. valueOf is the only code shown that fills it: it copies the
 * columns one to one, turns null flags into false and turns dates into text through format.
 */
package com.talrarex.servlet.scheduledTasks.dto;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored task as the scheduled-task list servlet sends it (dates as yyyy-MM-dd'T'HH:mm:ss, the format in which
 * the servlet reads nextRun back).
 */
@Getter
@Setter
public class ScheduledTaskDTO {

	private Long id;
	private String name;
	private String desc;
	private String className;
	private String methodName;
	private Boolean active;
	private Boolean processing;
	private Boolean saveHistory;
	private Boolean runOnce;
	private Long period;
	private String firstRun;
	private String nextRun;
	private String lastRun;
	private Long categoryId;
	private String categoryName;
	private Double progress;
	private String pluginId;
	private String annotationName;
	private String annotationDesc;
	private Boolean cancelable;
	/**
	 * Starts as an empty list so valueOf can append without a null check, and a task with no
	 * parameter rows still yields an empty list.
	 */
	private List<Param> params = new ArrayList<>();

	@Getter
	@Setter
	public static class Param {
		private Integer position;
		private String type;
		private String value;
		private String annotationName;
		private String annotationDesc;
	}

	public static ScheduledTaskDTO valueOf(ScheduledTasksTable task) {
		ScheduledTaskDTO dto = new ScheduledTaskDTO();
		dto.id = task.getId();
		dto.name = task.getName();
		dto.desc = task.getDescription();
		dto.className = task.getClass_name();
		dto.methodName = task.getMethod_name();
		// Boolean.TRUE.equals maps a null column to false, so none of the four flags is null after
		// valueOf.
		dto.active = Boolean.TRUE.equals(task.getIs_active());
		dto.processing = Boolean.TRUE.equals(task.getIs_processing());
		dto.saveHistory = Boolean.TRUE.equals(task.getSaveHistory());
		dto.runOnce = Boolean.TRUE.equals(task.getRun_once());
		dto.period = task.getPeriod_miliseconds();
		dto.firstRun = format(task.getFirst_run());
		// When no next run is stored, the first run is shown in its place; if both are null,
		// nextRun is null.
		dto.nextRun = format(task.getNext_run() == null ? task.getFirst_run() : task.getNext_run());
		dto.lastRun = format(task.getLast_run());
		if (task.getCategory() != null) {
			dto.categoryId = task.getCategory().getId();
			dto.categoryName = task.getCategory().getName();
		}
		// Parameters keep the order in which the task entity returns them; valueOf leaves
		// annotationName and annotationDesc of each Param null, as it does with the task's
		// pluginId, progress, annotation fields and cancelable.
		for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
			Param param = new Param();
			param.position = parameter.getParameter_position();
			param.type = parameter.getParameter_type();
			param.value = parameter.getParameter_value();
			dto.params.add(param);
		}
		return dto;
	}

	private static String format(Date date) {
		// A fresh SimpleDateFormat is made on each call because that class is not thread-safe; it
		// formats in the JVM default time zone.
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}
}
