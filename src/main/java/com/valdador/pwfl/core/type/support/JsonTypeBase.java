package com.valdador.pwfl.core.type.support;

import com.valdador.pwfl.core.type.Type;

/**
 * Base of the simple types: a name, a java class and a message key for the type's label.
 */
public abstract class JsonTypeBase<T> implements Type<T> {

	private final String name;
	private final Class<T> javaType;

	protected JsonTypeBase(String name, Class<T> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Class<T> javaType() {
		return javaType;
	}

	public String translationKey() {
		return "type." + name;
	}

	@Override
	public T convert(Object value) {
		if (value == null) {
			return null;
		}
		if (javaType.isInstance(value)) {
			return javaType.cast(value);
		}
		return fromString(value.toString());
	}

	protected abstract T fromString(String value);

	@Override
	public T defaultValue() {
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
