package com.valdador.pwfl.administration.scheduledtask.file;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file that a run of a scheduled task left as its result.
 */
@Getter
@AllArgsConstructor
public class ScheduledTaskResultFile {

	private final String name;
	private final long size;
}
