/*
 * Holds either one typed value or an array of them, together with the parameter definition. Each
 * constructor sets exactly one of value and values. get unwraps each value, taking a Variable's
 * own value, and converts it to the parameter's type unless it already is an instance of it.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.TypedValue;
import com.valdador.pwfl.workflow.variable.Variable;

import java.lang.reflect.Array;

/**
 * An evaluated argument of a component: one typed value, or an array of them for an array parameter.
 */
public class Argument {

	private final TypedValue<?> value;
	private final TypedValue<?>[] values;
	private final ParameterDefinition<?> parameter;

	/**
	 * A null value is allowed; get then returns null.
	 */
	public Argument(TypedValue<?> value, ParameterDefinition<?> parameter) {
		this.value = value;
		this.values = null;
		this.parameter = parameter;
	}

	/**
	 * Passing a null array makes isArray false, and get then returns null.
	 */
	public Argument(TypedValue<?>[] values, ParameterDefinition<?> parameter) {
		this.value = null;
		this.values = values;
		this.parameter = parameter;
	}

	public String getId() {
		return parameter.getId();
	}

	public ParameterDefinition<?> getParameter() {
		return parameter;
	}

	public boolean isArray() {
		return values != null;
	}

	/**
	 * The plain value converted to the parameter's type; for an array parameter a java array of the
	 * element type.
	 */
	public Object get() {
		Type<?> type = parameter.getType();
		if (values != null) {
			// For a parameter whose type is not an ArrayType, that type itself is used for each
			// element.
			Type<?> elementType = type instanceof ArrayType ? ((ArrayType<?>) type).getElementType() : type;
			Object result = Array.newInstance(elementType.javaType(), values.length);
			for (int i = 0; i < values.length; i++) {
				Array.set(result, i, convert(plain(values[i]), elementType));
			}
			return result;
		}
		return convert(plain(value), type);
	}

	private static Object plain(TypedValue<?> typedValue) {
		Object plain = typedValue == null ? null : typedValue.getValue();
		if (plain instanceof Variable) {
			plain = ((Variable) plain).getValue();
		}
		return plain;
	}

	private static Object convert(Object value, Type<?> type) {
		// A null value or a null type passes through unconverted.
		if (value == null || type == null) {
			return value;
		}
		// A value that is already of the type's java class is returned as is, so type.convert runs
		// only when conversion is needed.
		if (type.javaType().isInstance(value)) {
			return value;
		}
		return type.convert(value);
	}

	@Override
	public String toString() {
		return getId() + "=" + (values != null ? java.util.Arrays.toString(values) : String.valueOf(value));
	}
}
