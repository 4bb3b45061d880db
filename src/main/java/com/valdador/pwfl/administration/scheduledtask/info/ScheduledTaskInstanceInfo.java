package com.valdador.pwfl.administration.scheduledtask.info;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The stored task of a run, as a running component sees it.
 */
@Getter
@AllArgsConstructor
public class ScheduledTaskInstanceInfo {

	private final Long id;
	private final String name;
	private final Date lastRun;
}
