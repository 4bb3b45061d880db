package com.valdador.pwfl.administration.scheduledtask.parameter;

import java.util.Objects;

import lombok.Getter;

/**
 * What identifies a task parameter: the component parameter id when both sides have one, else the position.
 */
@Getter
public class ScheduledTaskParameterSelector {

	private final String componentParameterId;
	private final Integer position;

	public ScheduledTaskParameterSelector(String componentParameterId, Integer position) {
		this.componentParameterId = componentParameterId;
		this.position = position;
	}

	public boolean matches(ScheduledTaskParameterSelector other) {
		if (componentParameterId != null && other.componentParameterId != null) {
			return componentParameterId.equals(other.componentParameterId);
		}
		return Objects.equals(position, other.position);
	}
}
