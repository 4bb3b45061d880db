/*
 * Defines the fixed set of value types as shared constants, with a lookup by name or by Java
 * class. Each simple type extends JsonTypeBase, which passes null through, returns a value already
 * of the Java class, and hands anything else as text to the type's fromString. Some types first
 * accept other number or date classes in convert. The array types are built from the simple ones,
 * and the static block registers all fourteen under their names in declaration order, which
 * byJavaType relies on.
 */
package com.valdador.pwfl.core.type;

import com.valdador.pwfl.core.type.support.JsonTypeBase;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The known types. They are singletons, so callers may compare them by identity.
 */
public final class Types {

	public static final JsonTypeBase<String> STRING = new JsonTypeBase<String>("string", String.class) {
		@Override
		protected String fromString(String value) {
			return value;
		}
	};

	public static final JsonTypeBase<Long> INTEGER = new JsonTypeBase<Long>("integer", Long.class) {
		@Override
		public Long convert(Object value) {
			// Any Number is narrowed with longValue instead of going through text, so a Double 2.9
			// becomes 2.
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			return super.convert(value);
		}

		@Override
		protected Long fromString(String value) {
			// Blank text means no value rather than zero.
			if (value.trim().isEmpty()) {
				return null;
			}
			// Swapping a decimal comma for a point lets BigDecimal read it, and longValue drops
			// the fraction, so " 3,75" becomes 3. Non-numeric text throws NumberFormatException.
			return new BigDecimal(value.trim().replace(',', '.')).longValue();
		}
	};

	public static final JsonTypeBase<Double> FLOAT = new JsonTypeBase<Double>("float", Double.class) {
		@Override
		public Double convert(Object value) {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			return super.convert(value);
		}

		@Override
		protected Double fromString(String value) {
			if (value.trim().isEmpty()) {
				return null;
			}
			// Uses the same comma handling as INTEGER, so "1,5" gives 1.5. Non-numeric text throws
			// NumberFormatException.
			return Double.valueOf(value.trim().replace(',', '.'));
		}
	};

	public static final JsonTypeBase<Boolean> BOOLEAN = new JsonTypeBase<Boolean>("boolean", Boolean.class) {
		@Override
		protected Boolean fromString(String value) {
			if (value.trim().isEmpty()) {
				return null;
			}
			// Only "true" in any letter case, or "1", gives true. Any other non-blank text, such
			// as "yes" or "0", gives false instead of failing.
			return Boolean.valueOf(value.trim()) || "1".equals(value.trim());
		}
	};

	public static final JsonTypeBase<LocalDate> DATE = new JsonTypeBase<LocalDate>("date", LocalDate.class) {
		@Override
		public LocalDate convert(Object value) {
			// A java.util.Date is read through its own date fields, and a LocalDateTime keeps only
			// its date.
			if (value instanceof java.util.Date) {
				return LocalDate.fromDateFields((java.util.Date) value);
			}
			if (value instanceof LocalDateTime) {
				return ((LocalDateTime) value).toLocalDate();
			}
			return super.convert(value);
		}

		@Override
		protected LocalDate fromString(String value) {
			if (value.trim().isEmpty()) {
				return null;
			}
			String date = value.trim();
			// Only the first ten characters are parsed, so text that starts with a yyyy-MM-dd date
			// and goes on with a time keeps just the date. Shorter text must still be a full ISO
			// date.
			return LocalDate.parse(date.length() > 10 ? date.substring(0, 10) : date);
		}
	};

	public static final JsonTypeBase<LocalDateTime> DATETIME = new JsonTypeBase<LocalDateTime>("datetime", LocalDateTime.class) {
		@Override
		public LocalDateTime convert(Object value) {
			if (value instanceof java.util.Date) {
				return LocalDateTime.fromDateFields((java.util.Date) value);
			}
			if (value instanceof LocalDate) {
				// A LocalDate becomes midnight of that day.
				return ((LocalDate) value).toLocalDateTime(org.joda.time.LocalTime.MIDNIGHT);
			}
			return super.convert(value);
		}

		@Override
		protected LocalDateTime fromString(String value) {
			String text = value.trim();
			if (text.isEmpty()) {
				return null;
			}
			// The length and a space at index 10 choose the format. Sixteen characters means
			// yyyy-MM-dd HH:mm, nineteen adds seconds, and ten is a bare date at midnight.
			// Anything else goes to the ISO parser, which expects a T between date and time.
			if (text.length() == 16 && text.charAt(10) == ' ') {
				return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").parseLocalDateTime(text);
			}
			if (text.length() == 19 && text.charAt(10) == ' ') {
				return DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseLocalDateTime(text);
			}
			if (text.length() == 10) {
				return LocalDate.parse(text).toLocalDateTime(org.joda.time.LocalTime.MIDNIGHT);
			}
			return LocalDateTime.parse(text);
		}
	};

	/** The value is the id of a process variable. */
	public static final JsonTypeBase<String> VARIABLE = new JsonTypeBase<String>("variable", String.class) {
		@Override
		protected String fromString(String value) {
			return value;
		}
	};

	/** The value is a function declaration. */
	public static final JsonTypeBase<Object> FUNCTION = new JsonTypeBase<Object>("function", Object.class) {
		@Override
		protected Object fromString(String value) {
			return value;
		}
	};

	public static final ArrayType<String> STRING_ARRAY = new ArrayType<>(STRING);
	public static final ArrayType<Long> INTEGER_ARRAY = new ArrayType<>(INTEGER);
	public static final ArrayType<Double> FLOAT_ARRAY = new ArrayType<>(FLOAT);
	public static final ArrayType<Boolean> BOOLEAN_ARRAY = new ArrayType<>(BOOLEAN);
	public static final ArrayType<LocalDate> DATE_ARRAY = new ArrayType<>(DATE);
	public static final ArrayType<LocalDateTime> DATETIME_ARRAY = new ArrayType<>(DATETIME);

	/**
	 * Keyed by type name. LinkedHashMap keeps registration order, which decides the first match in
	 * byJavaType.
	 */
	private static final Map<String, Type<?>> BY_NAME = new LinkedHashMap<>();

	static {
		for (Type<?> type : new Type<?>[] { STRING, INTEGER, FLOAT, BOOLEAN, DATE, DATETIME, VARIABLE, FUNCTION,
				STRING_ARRAY, INTEGER_ARRAY, FLOAT_ARRAY, BOOLEAN_ARRAY, DATE_ARRAY, DATETIME_ARRAY }) {
			BY_NAME.put(type.name(), type);
		}
	}

	private Types() {
	}

	public static boolean isArray(Type<?> type) {
		return type instanceof ArrayType;
	}

	/** The type with the given name ("string", "integer[]", ...), or null. */
	public static Type<?> byName(String name) {
		// The name is lower-cased before the lookup, so "String" finds STRING. A null name gives
		// null without a lookup.
		return name == null ? null : BY_NAME.get(name.toLowerCase());
	}

	/** The type whose java class is the given one, or null. */
	public static Type<?> byJavaType(Class<?> javaType) {
		for (Type<?> type : BY_NAME.values()) {
			// VARIABLE and FUNCTION are skipped, so String.class resolves to STRING and never to
			// VARIABLE. Among the rest, the first registered match wins.
			if (type != VARIABLE && type != FUNCTION && type.javaType().equals(javaType)) {
				return type;
			}
		}
		return null;
	}
}
