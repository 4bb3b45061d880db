/*
 * Fluent builder that a component's @Define method fills in; the registry then calls build with
 * the bean and its class. parameter() opens a nested ParameterBuilder whose create() appends to
 * the outer list and returns the outer builder, so calls chain, e.g.
 * id("x").parameter().id("p").type(t).create().cancelable(). Parameters keep the order in which
 * they were created, and ScheduledTaskReader uses that order as the position for stored values
 * without an id.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.core.type.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the definition of a scheduled-task component (id, name and description keys, whether it can be
 * cancelled, its parameters) in its {@code @Define} method.
 */
public class ScheduledTaskDefinitionBuilder {

	private String id;
	private String name;
	private String description;
	private boolean cancelable;
	private final List<ScheduledTaskParameterDefinition> parameters = new ArrayList<>();

	public ScheduledTaskDefinitionBuilder id(String id) {
		this.id = id;
		return this;
	}

	public ScheduledTaskDefinitionBuilder name(String name) {
		this.name = name;
		return this;
	}

	public ScheduledTaskDefinitionBuilder description(String description) {
		this.description = description;
		return this;
	}

	public ScheduledTaskDefinitionBuilder cancelable() {
		this.cancelable = true;
		return this;
	}

	public ParameterBuilder parameter() {
		return new ParameterBuilder();
	}

	ScheduledTask build(Object instance, Class<?> componentClass) {
		// Only the id is required; name and description may stay null.
		if (id == null) {
			throw new IllegalStateException("Scheduled task component " + componentClass.getName() + " has no id");
		}
		// The parameter list is copied, so calling the builder again afterwards does not change
		// the built task.
		return new ScheduledTask(id, name, description, cancelable, new ArrayList<>(parameters), instance,
				componentClass);
	}

	/**
	 * A non-static inner class, so create can add to the enclosing builder's parameter list.
	 */
	public class ParameterBuilder {

		private String id;
		private String name;
		private String description;
		private Type<?> type;
		private Object defaultValue;
		private boolean optional;

		public ParameterBuilder id(String id) {
			this.id = id;
			return this;
		}

		public ParameterBuilder name(String name) {
			this.name = name;
			return this;
		}

		public ParameterBuilder description(String description) {
			this.description = description;
			return this;
		}

		public ParameterBuilder type(Type<?> type) {
			this.type = type;
			return this;
		}

		public ParameterBuilder defaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public ParameterBuilder optional() {
			this.optional = true;
			return this;
		}

		public ScheduledTaskDefinitionBuilder create() {
			// Id and type are required because the evaluator looks parameters up by id and
			// converts values with the type; a missing default value is allowed.
			if (id == null || type == null) {
				throw new IllegalStateException("A scheduled task parameter needs an id and a type");
			}
			parameters.add(new ScheduledTaskParameterDefinition(id, name, description, type, defaultValue, optional));
			return ScheduledTaskDefinitionBuilder.this;
		}
	}
}
