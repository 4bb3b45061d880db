package com.valdador.pwfl.administration.scheduledtask.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Position and type name of a parameter by which a task method is looked up.
 */
@Getter
@AllArgsConstructor
public class ScheduledTaskMethodParameter {

	private final Integer position;
	private final String type;
}
