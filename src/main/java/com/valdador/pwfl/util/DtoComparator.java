package com.valdador.pwfl.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

import com.valdador.pwfl.search.SortDirection;

/**
 * Orders objects of one class by the property named in a request (for example sortBy=name). The value is read through
 * the property's getter, or the field of that name when there is no getter; withSupport gives the value for a name
 * that the class does not hold (or overrides it). A blank property name keeps the order as it is. Null values come
 * first in ascending order. Texts compare case-insensitively after withIgnoreCase(true); other Comparable values by
 * their natural order, anything else by its text.
 */
public class DtoComparator<T> implements Comparator<T> {

	private final Class<T> type;
	private final String property;
	private final SortDirection direction;
	private final Map<String, Function<? super T, ?>> supports = new HashMap<>();
	private boolean ignoreCase;
	private Function<? super T, ?> reader;

	private DtoComparator(Class<T> type, String property, SortDirection direction) {
		this.type = type;
		this.property = property;
		this.direction = direction;
	}

	public static <T> DtoComparator<T> of(Class<T> type, String property, SortDirection direction) {
		return new DtoComparator<>(type, property, direction);
	}

	public DtoComparator<T> withIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
		return this;
	}

	public DtoComparator<T> withSupport(String property, Function<? super T, ?> valueReader) {
		supports.put(property, valueReader);
		reader = null;
		return this;
	}

	@Override
	public int compare(T first, T second) {
		if (StringUtils.isBlank(property)) {
			return 0;
		}
		Function<? super T, ?> valueReader = reader();
		int result = compareValues(valueReader.apply(first), valueReader.apply(second));
		return direction == SortDirection.DESC ? -result : result;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compareValues(Object first, Object second) {
		if (first == second) {
			return 0;
		}
		if (first == null) {
			return -1;
		}
		if (second == null) {
			return 1;
		}
		if (first instanceof CharSequence && second instanceof CharSequence) {
			return compareTexts(first.toString(), second.toString());
		}
		if (first instanceof Comparable && first.getClass().isInstance(second)) {
			return ((Comparable) first).compareTo(second);
		}
		return compareTexts(first.toString(), second.toString());
	}

	private int compareTexts(String first, String second) {
		return ignoreCase ? first.compareToIgnoreCase(second) : first.compareTo(second);
	}

	private Function<? super T, ?> reader() {
		if (reader == null) {
			reader = supports.containsKey(property) ? supports.get(property) : propertyReader();
		}
		return reader;
	}

	private Function<T, Object> propertyReader() {
		PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(type, property);
		if (descriptor != null && descriptor.getReadMethod() != null) {
			ReflectionUtils.makeAccessible(descriptor.getReadMethod());
			return item -> ReflectionUtils.invokeMethod(descriptor.getReadMethod(), item);
		}
		Field field = ReflectionUtils.findField(type, property);
		if (field != null) {
			ReflectionUtils.makeAccessible(field);
			return item -> ReflectionUtils.getField(field, item);
		}
		throw new IllegalArgumentException("Cannot sort " + type.getSimpleName() + " by unknown property [" + property + "]");
	}
}
