/*
 * Checks a stored task against the description of its method in two passes. First, each stored
 * parameter is looked up among the method parameters by id or position, and it must carry the same
 * type name; otherwise an exception names the position and the task. Then, only when requireAll is
 * set, each method parameter not marked optional is looked up among the stored parameters and must
 * be found.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskParameterNotCompatibleException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterFinder;
import com.valdador.pwfl.administration.scheduledtask.parameter.ScheduledTaskParameterSelector;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the stored parameters of a task against its method: each must have a method parameter of the same type.
 * With requireAll every required method parameter must also be stored.
 */
@Component
public class ScheduledTaskEntityMethodValidator {

	@Autowired
	private ScheduledTaskParameterFinder scheduledTaskParameterFinder;

	public void validateEntityParametersAgainstMethod(ScheduledTasksTable task, ScheduledTaskMethodDto method,
			boolean requireAll) {
		for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
			// Method parameters carry no stored JSON, so their selectors are built directly from
			// each one's own id and position.
			ScheduledTaskMethodDto.Parameter methodParameter = scheduledTaskParameterFinder
					.findIn(method.getParameters(),
							p -> new ScheduledTaskParameterSelector(p.getComponentParameterId(), p.getPosition()))
					.by(parameter)
					.orElseThrow(() -> new ScheduledTaskParameterNotFoundException(String.format(
							"Stored parameter at position %d of task %d has no parameter in method %s",
							parameter.getParameter_position(), task.getId(), method.getMethodName())));
			// StringUtils.equals treats two null types as equal, so a pair in which both sides
			// lack a type passes.
			if (!StringUtils.equals(parameter.getParameter_type(), methodParameter.getType())) {
				throw new ScheduledTaskParameterNotCompatibleException(String.format(
						"Stored parameter at position %d of task %d has type %s, the method expects %s",
						parameter.getParameter_position(), task.getId(), parameter.getParameter_type(),
						methodParameter.getType()));
			}
		}
		if (requireAll) {
			for (ScheduledTaskMethodDto.Parameter methodParameter : method.getParameters()) {
				// A null optional flag counts as required, since only TRUE skips the check.
				if (!Boolean.TRUE.equals(methodParameter.getIsOptional())
						&& !scheduledTaskParameterFinder.findInEntity(task).by(methodParameter).isPresent()) {
					throw new ScheduledTaskParameterNotFoundException(String.format(
							"Parameter at position %d of method %s is not stored for task %d",
							methodParameter.getPosition(), method.getMethodName(), task.getId()));
				}
			}
		}
	}
}
