/*
 * Immutable description of one component parameter, created only by ParameterBuilder.create in
 * this package; the evaluator reads its type, default value and optional flag to build the
 * argument for a @Param id.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.core.type.Type;

import lombok.Getter;

/**
 * A parameter that a scheduled-task component defines.
 */
@Getter
public class ScheduledTaskParameterDefinition {

	private final String id;
	private final String name;
	private final String description;
	private final Type<?> type;
	private final Object defaultValue;
	private final boolean optional;

	ScheduledTaskParameterDefinition(String id, String name, String description, Type<?> type, Object defaultValue,
			boolean optional) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
		this.optional = optional;
	}
}
