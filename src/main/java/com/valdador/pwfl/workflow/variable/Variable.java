package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * A process variable of an activity: id, type and a value of that type.
 */
public class Variable {

	private final String id;
	private final Type<?> type;
	private final boolean immutable;
	private Object value;

	public Variable(String id, Type<?> type, Object value, boolean immutable) {
		this.id = id;
		this.type = type;
		this.immutable = immutable;
		this.value = type.convert(value);
	}

	public String getId() {
		return id;
	}

	public Type<?> getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/** The value is converted to the variable's type; immutable variables refuse any change. */
	public void setValue(Object value) {
		if (immutable) {
			throw new UnsupportedOperationException("Variable[" + id + "] is read only.");
		}
		this.value = type.convert(value);
	}

	public boolean isArray() {
		return Types.isArray(type);
	}

	public boolean isImmutable() {
		return immutable;
	}

	/**
	 * The value as the workflow engine keeps it: dates as java.util.Date, arrays joined with ";",
	 * a missing value as "".
	 */
	public Object getValueAsBasicType() {
		if (value == null) {
			return "";
		}
		if (value instanceof Object[]) {
			List<String> parts = new ArrayList<>();
			for (Object element : (Object[]) value) {
				parts.add(element == null ? "" : String.valueOf(basic(element)));
			}
			return String.join(";", parts);
		}
		return basic(value);
	}

	private static Object basic(Object value) {
		if (value instanceof LocalDate) {
			return ((LocalDate) value).toDate();
		}
		if (value instanceof LocalDateTime) {
			return ((LocalDateTime) value).toDate();
		}
		return value;
	}

	@Override
	public String toString() {
		return id + "(" + type + ")=" + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
	}
}
