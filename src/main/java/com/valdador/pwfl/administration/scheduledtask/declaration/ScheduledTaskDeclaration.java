package com.valdador.pwfl.administration.scheduledtask.declaration;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The stored values of one component task: raw values (a text, or a list of texts for arrays) by parameter id.
 */
@Getter
@AllArgsConstructor
public class ScheduledTaskDeclaration {

	private final ScheduledTask component;
	private final Long taskId;
	private final Map<String, Object> values;
}
