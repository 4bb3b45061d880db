/*
 * Holds a value together with its Type, neither converted nor checked; nullValue keeps the type
 * for an absent value, and toString prints type, colon and value.
 */
package com.valdador.pwfl.core.type;

/**
 * A value together with its type.
 */
public class TypedValue<T> {

	private final T value;
	private final Type<T> type;

	public TypedValue(T value, Type<T> type) {
		this.value = value;
		this.type = type;
	}

	public static <T> TypedValue<T> nullValue(Type<T> type) {
		return new TypedValue<T>(null, type);
	}

	public T getValue() {
		return value;
	}

	public Type<T> getType() {
		return type;
	}

	@Override
	public String toString() {
		return type + ":" + value;
	}
}
