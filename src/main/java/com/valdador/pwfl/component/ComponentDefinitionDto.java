/*
 * JSON-facing copy of a component definition and its parameters, taken once in the constructor.
 * Strings are copied; each parameter becomes a ParameterDto, with its type reduced to its name.
 */
package com.valdador.pwfl.component;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON view of a component definition.
 */
public class ComponentDefinitionDto {

	private String id;
	private String name;
	private String description;
	/**
	 * Starts empty and is filled only by the constructor, in the definition's parameter order.
	 * getParameters returns this same list, not a copy.
	 */
	private List<ParameterDto> parameters = new ArrayList<>();

	public ComponentDefinitionDto(ComponentDefinition definition) {
		this.id = definition.getId();
		this.name = definition.getName();
		this.description = definition.getDescription();
		for (ParameterDefinition<?> parameter : definition.getParameters()) {
			parameters.add(new ParameterDto(parameter));
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<ParameterDto> getParameters() {
		return parameters;
	}

	public static class ParameterDto {
		private final String id;
		private final String type;
		private final boolean optional;
		private final Object defaultValue;

		public ParameterDto(ParameterDefinition<?> parameter) {
			this.id = parameter.getId();
			// Only the type's name() string is kept, so the DTO does not hold the type object.
			this.type = parameter.getType().name();
			this.optional = parameter.isOptional();
			// The default value is the same object the definition returns, not a copy.
			this.defaultValue = parameter.getDefaultValue();
		}

		public String getId() {
			return id;
		}

		public String getType() {
			return type;
		}

		public boolean isOptional() {
			return optional;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}
	}
}
