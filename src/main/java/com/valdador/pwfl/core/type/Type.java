package com.valdador.pwfl.core.type;

/**
 * Type of a value used by components, functions and process variables.
 */
public interface Type<T> {

	/** Short name of the type, e.g. "string" or "integer[]". */
	String name();

	Class<T> javaType();

	/** Converts a raw value (mostly text) to a value of this type; null stays null. */
	T convert(Object value);

	T defaultValue();
}
