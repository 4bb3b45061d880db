/*
 * Immutable description of one component parameter: its id, value type, whether it may be left
 * out, and a default value with a separate flag, so a null default can be told apart from having
 * no default at all.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

/**
 * A parameter that a component defines: id, type, and whether it is optional or has a default.
 */
public class ParameterDefinition<T> {

	private final String id;
	private final Type<T> type;
	private final boolean optional;
	private final T defaultValue;
	private final boolean hasDefaultValue;

	/**
	 * The two-argument form makes a required parameter with no default value.
	 */
	public ParameterDefinition(String id, Type<T> type) {
		this(id, type, false, null, false);
	}

	public ParameterDefinition(String id, Type<T> type, boolean optional, T defaultValue, boolean hasDefaultValue) {
		this.id = id;
		this.type = type;
		this.optional = optional;
		this.defaultValue = defaultValue;
		this.hasDefaultValue = hasDefaultValue;
	}

	public String getId() {
		return id;
	}

	public Type<T> getType() {
		return type;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean hasDefaultValue() {
		return hasDefaultValue;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Whether the parameter is an array is decided by its type through Types.isArray and is not
	 * stored separately.
	 */
	public boolean isArray() {
		return Types.isArray(type);
	}

	@Override
	public String toString() {
		return id + ":" + type;
	}
}
