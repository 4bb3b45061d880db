/*
 * Checks received task parameters against a ScheduledTaskMethodDto in two passes and throws on the
 * first problem. The first pass matches each received parameter to a method parameter through
 * ScheduledTaskParameterSelector and compares their types. For a new task, the second pass then
 * requires a received value for every method parameter that is neither optional nor defaulted.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.method;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskParameterNotCompatibleException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterSelector;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterValue;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Checks received parameters against the task method: each must match a method parameter (by component parameter
 * id or position) of the same type; for a new task each required parameter must be received with a value.
 */
@Component
public class ScheduledTaskReceivedParametersValidator {

	public void validateReceivedParametersAgainstMethod(List<ParameterInfo> parameters, ScheduledTaskMethodDto method,
			boolean newTask) {
		// An empty received list passes this loop, and then fails the second pass only when the
		// task is new and the method has a required parameter.
		for (ParameterInfo parameter : parameters) {
			ScheduledTaskParameterSelector selector = new ScheduledTaskParameterSelector(
					parameter.getComponentParameterId(), parameter.getPosition());
			// If several method parameters match, the first one in the method's order is used.
			ScheduledTaskMethodDto.Parameter methodParameter = find(method, selector)
					.orElseThrow(() -> new ScheduledTaskParameterNotFoundException(String.format(
							"Received parameter at position %d has no parameter in method %s",
							parameter.getPosition(), method.getMethodName())));
			// Types are compared as exact, case-sensitive strings. Two null types count as equal;
			// null against a set type does not.
			if (!StringUtils.equals(parameter.getType(), methodParameter.getType())) {
				throw new ScheduledTaskParameterNotCompatibleException(String.format(
						"Received parameter at position %d has type %s, the method expects %s",
						parameter.getPosition(), parameter.getType(), methodParameter.getType()));
			}
		}
		if (newTask) {
			for (ScheduledTaskMethodDto.Parameter methodParameter : method.getParameters()) {
				// A parameter with any default value, even an empty text, is skipped. An optional
				// flag of null counts as required.
				if (Boolean.TRUE.equals(methodParameter.getIsOptional())
						|| methodParameter.getDefaultValue() != null) {
					continue;
				}
				ScheduledTaskParameterSelector wanted = new ScheduledTaskParameterSelector(
						methodParameter.getComponentParameterId(), methodParameter.getPosition());
				// The parameter counts only when a received entry both matches it and has a value;
				// an entry with an empty text does not satisfy it.
				boolean received = parameters.stream().anyMatch(p -> new ScheduledTaskParameterSelector(
						p.getComponentParameterId(), p.getPosition()).matches(wanted) && hasValue(p));
				if (!received) {
					throw new ScheduledTaskParameterNotFoundException(String.format(
							"Required parameter at position %d of method %s has no value",
							methodParameter.getPosition(), method.getMethodName()));
				}
			}
		}
	}

	private Optional<ScheduledTaskMethodDto.Parameter> find(ScheduledTaskMethodDto method,
			ScheduledTaskParameterSelector selector) {
		return method.getParameters().stream()
				.filter(p -> new ScheduledTaskParameterSelector(p.getComponentParameterId(), p.getPosition())
						.matches(selector))
				.findFirst();
	}

	/**
	 * A null value fails and an array value passes, even an empty array. A single value passes
	 * when its text is non-empty: "" fails, but " " passes.
	 */
	private boolean hasValue(ParameterInfo parameter) {
		if (parameter.getValue() == null) {
			return false;
		}
		if (parameter.getValue().isArray()) {
			return true;
		}
		return StringUtils.isNotEmpty(((ParameterValue.SingleValue) parameter.getValue()).getValue());
	}
}
