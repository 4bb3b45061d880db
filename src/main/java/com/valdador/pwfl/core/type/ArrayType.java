/*
 * Array type built from an element type. Its name and Java class are derived from the element
 * type. Conversion turns arrays, collections or ";"-separated text into an array whose elements
 * are each converted by the element type.
 */
package com.valdador.pwfl.core.type;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Array of values of one element type.
 */
public class ArrayType<T> implements Type<T[]> {

	private final Type<T> elementType;

	public ArrayType(Type<T> elementType) {
		this.elementType = elementType;
	}

	public Type<T> getElementType() {
		return elementType;
	}

	@Override
	public String name() {
		return elementType.name() + "[]";
	}

	@Override
	@SuppressWarnings("unchecked")
	public Class<T[]> javaType() {
		// A zero-length array is created only to get the array class; for example, an element
		// class of String gives String[].
		return (Class<T[]>) Array.newInstance(elementType.javaType(), 0).getClass();
	}

	/** Arrays and collections are converted element-wise; a text is split on ";". */
	@Override
	@SuppressWarnings("unchecked")
	public T[] convert(Object value) {
		if (value == null) {
			return null;
		}
		Object[] source;
		if (value instanceof Object[]) {
			source = (Object[]) value;
		} else if (value instanceof Collection) {
			source = ((Collection<?>) value).toArray();
		} else if (value.toString().isEmpty()) {
			// Empty text gives an empty array rather than an array holding one empty element.
			source = new Object[0];
		} else {
			// The limit of -1 keeps trailing empty pieces, so "a;;" becomes the three elements
			// "a", "" and "".
			source = value.toString().split(";", -1);
		}
		T[] result = (T[]) Array.newInstance(elementType.javaType(), source.length);
		for (int i = 0; i < source.length; i++) {
			result[i] = elementType.convert(source[i]);
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T[] defaultValue() {
		return (T[]) Array.newInstance(elementType.javaType(), 0);
	}

	@Override
	public String toString() {
		return name();
	}
}
