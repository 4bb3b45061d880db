/*
 * Copies one ScheduledTaskHistory row and its result files into an immutable response object. Both
 * dates are turned into text once, in the constructor.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.dto;

import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import lombok.Getter;

/**
 * One run of a task: start, finish, success, result text and result files.
 */
@Getter
public class ScheduledTaskHistoryDto {

	private final Long id;
	private final String startDate;
	private final String finishDate;
	private final Boolean success;
	private final String result;
	private final List<ScheduledTaskResultFile> resultFiles;

	public ScheduledTaskHistoryDto(ScheduledTaskHistory history, List<ScheduledTaskResultFile> resultFiles) {
		this.id = history.getId();
		this.startDate = format(history.getStartDate());
		this.finishDate = format(history.getFinishDate());
		this.success = history.getSuccess();
		this.result = history.getResult();
		// The list is kept as passed in, not copied.
		this.resultFiles = resultFiles;
	}

	private static String format(Date date) {
		// A new SimpleDateFormat is made on each call, because instances are not thread-safe. The
		// pattern uses the JVM default time zone. A null date stays null, so an unset finish date
		// is sent as null.
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
