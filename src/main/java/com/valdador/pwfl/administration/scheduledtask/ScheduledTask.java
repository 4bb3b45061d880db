/*
 * Holds one registered scheduled-task component: the definition collected by
 * ScheduledTaskDefinitionBuilder plus the bean and its class, and only code in this package
 * constructs it. ScheduledTaskRegistry checks getExecuteMethod at registration, and
 * ScheduledTaskEvaluator uses it together with getParameter to call the bean.
 */
package com.valdador.pwfl.administration.scheduledtask;

import java.lang.reflect.Method;
import java.util.List;

import lombok.Getter;

/**
 * A registered scheduled-task component: its definition, the bean and its execute method.
 */
@Getter
public class ScheduledTask {

	static final String EXECUTE_METHOD = "execute";

	private final String id;
	private final String name;
	private final String description;
	private final boolean cancelable;
	private final List<ScheduledTaskParameterDefinition> parameters;
	private final Object instance;
	private final Class<?> componentClass;

	ScheduledTask(String id, String name, String description, boolean cancelable,
			List<ScheduledTaskParameterDefinition> parameters, Object instance, Class<?> componentClass) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.cancelable = cancelable;
		this.parameters = parameters;
		this.instance = instance;
		this.componentClass = componentClass;
	}

	/**
	 * Takes the first public method named execute, inherited ones included; with overloads, which
	 * one is found depends on reflection order.
	 */
	public Method getExecuteMethod() {
		for (Method method : componentClass.getMethods()) {
			if (method.getName().equals(EXECUTE_METHOD)) {
				return method;
			}
		}
		throw new IllegalStateException("Scheduled task component " + id + " has no execute method");
	}

	/**
	 * Linear search by id; null when the component defines no such parameter, which the evaluator
	 * turns into an error.
	 */
	public ScheduledTaskParameterDefinition getParameter(String parameterId) {
		for (ScheduledTaskParameterDefinition parameter : parameters) {
			if (parameter.getId().equals(parameterId)) {
				return parameter;
			}
		}
		return null;
	}
}
