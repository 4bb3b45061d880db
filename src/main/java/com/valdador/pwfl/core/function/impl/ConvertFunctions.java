/*
 * Converts values between the language's scalar types (Boolean, Long, Double, String, Joda
 * LocalDate and LocalDateTime) and their arrays. Each array function streams its input through the
 * matching scalar converter element by element, so rules for elements, including nulls, come from
 * the scalar methods. A null array throws NullPointerException from Arrays.stream. Most null
 * scalars become a neutral value such as "", false, 0 or 0.0, while the date and date-time
 * conversions yield null. The Variable overloads dispatch on the variable's type and either return
 * its value directly or delegate to the array converters.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.annotation.FunctionsScript;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.form.function.annotation.FunctionsFormScript;
import com.valdador.pwfl.workflow.variable.Variable;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.jooq.tools.StringUtils;

/**
 * Container with conversion functions.
 * 
 */
@Functions
@FunctionsScript("/functions/convert.js")
@FunctionsFormScript("/functions/dynamic-form/convert-form.js")
public class ConvertFunctions {

	@Function
	public String toString(Boolean value) {
		return toDefaultString(value);
	}

	@Function
	public String toString(Long value) {
		return toDefaultString(value);
	}

	@Function
	public String toString(Double value) {
		if (value != null) {
			// Building the BigDecimal from value.toString() rather than from the double itself
			// keeps the shortest decimal form, so 0.1 stays 0.1 instead of its long binary
			// expansion.
			BigDecimal bigDecimal = new BigDecimal(value.toString());
			// stripTrailingZeros followed by toPlainString drops fractional zeros without exponent
			// notation: 2.50 gives "2.5", 100.0 gives "100", and 1.0E10 gives "10000000000".
			return bigDecimal.stripTrailingZeros().toPlainString();
		}
		// Null becomes "", matching toDefaultString, whereas the date overloads below return null.
		return "";
	}

    @Function
    public String toString(LocalDate value) {
        if (value == null) {
            return null;
        }
        return value.toString("yyyy-MM-dd");
    }

    @Function
    public String toString(LocalDateTime value) {
        if (value == null) {
            return null;
        }
        // HH is the 24-hour clock. Milliseconds are not printed, so they do not appear in the
        // string.
        return value.toString("yyyy-MM-dd HH:mm:ss");
    }

	@Function
	public String[] toStringArray(Boolean[] array) {
		// Each element goes through toString(Boolean), so null elements become "" and the output
		// keeps the input's length and order.
		return Arrays.stream(array)
				.map(value -> toString(value))
				.toArray(String[]::new);
	}

	@Function
	public String[] toStringArray(Long[] array) {
		return Arrays.stream(array)
				.map(value -> toString(value))
				.toArray(String[]::new);
	}

	@Function
	public String[] toStringArray(Double[] array) {
		return Arrays.stream(array)
				.map(value -> toString(value))
				.toArray(String[]::new);
	}

    @Function
    public String[] toStringArray(LocalDate[] array) {
        return Arrays.stream(array)
                .map(value -> toString(value))
                .toArray(String[]::new);
    }

    @Function
    public String[] toStringArray(LocalDateTime[] array) {
        return Arrays.stream(array)
                .map(value -> toString(value))
                .toArray(String[]::new);
    }

	@Function
	public Boolean toBoolean(String value) {
		// Boolean.valueOf returns true only for "true" in any letter case; null, "yes" and "1" all
		// give false.
		return Boolean.valueOf(value);
	}

	@Function
	public Boolean toBoolean(Long value) {
		return value != null && !value.equals(0L);
	}

	@Function
	public Boolean toBoolean(Double value) {
		// Double.equals compares bit patterns, so -0.0 and NaN both count as true. Only positive
		// zero and null give false.
		return value != null && !value.equals(0.0);
	}

	@Function
	public Boolean[] toBooleanArray(String[] array) {
		return Arrays.stream(array)
				.map(value -> toBoolean(value))
				.toArray(Boolean[]::new);
	}

	@Function
	public Boolean[] toBooleanArray(Long[] array) {
		return Arrays.stream(array)
				.map(value -> toBoolean(value))
				.toArray(Boolean[]::new);
	}

	@Function
	public Boolean[] toBooleanArray(Double[] array) {
		return Arrays.stream(array)
				.map(value -> toBoolean(value))
				.toArray(Boolean[]::new);
	}

	@Function
	public Long toInteger(Boolean value) {
		if (value == null) {
			return 0L;
		}
		return value ? 1L : 0L;
	}

	@Function
	public Long toInteger(String value) {
		if (value == null) {
			return 0L;
		}
		// Long.valueOf accepts only an optional sign followed by digits. "2.5" or " 3" therefore
		// throws NumberFormatException rather than being rounded or trimmed.
		return Long.valueOf(value);
	}

	@Function
	public Long toInteger(Double value) {
		if (value == null) {
			return 0L;
		}
		// new BigDecimal(double) takes the exact binary value, and HALF_UP then rounds ties away
		// from zero: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2. NaN or infinity throw
		// NumberFormatException from the BigDecimal constructor.
		return new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_UP).longValue();
	}

	@Function
	public Long[] toIntegerArray(Boolean[] array) {
		return Arrays.stream(array)
				.map(value -> toInteger(value))
				.toArray(Long[]::new);
	}

	@Function
	public Long[] toIntegerArray(String[] array) {
		return Arrays.stream(array)
				.map(value -> toInteger(value))
				.toArray(Long[]::new);
	}

	@Function
	public Long[] toIntegerArray(Double[] array) {
		return Arrays.stream(array)
				.map(value -> toInteger(value))
				.toArray(Long[]::new);
	}

	@Function
	public Double toFloat(Boolean value) {
		if (value == null) {
			return 0.0;
		}
		return value ? 1.0 : 0.0;
	}

	@Function
	public Double toFloat(String value) {
		if (value == null) {
			return 0.0;
		}
		// Double.valueOf also accepts exponent forms such as "1e3" and throws
		// NumberFormatException on non-numeric text.
		return Double.valueOf(value);
	}

	@Function
	public Double toFloat(Integer value) {
		if (value == null) {
			return 0.0;
		}
		return value.doubleValue();
	}

	@Function
	public Double toFloat(Long value) {
		if (value == null) {
			return 0.0;
		}
		// Long values above 2^53 in magnitude may lose low digits when widened to double.
		return value.doubleValue();
	}

	@Function
	public Double[] toFloatArray(Long[] array) {
		return Arrays.stream(array)
				.map(value -> toFloat(value))
				.toArray(Double[]::new);
	}

	@Function
	public Double[] toFloatArray(Boolean[] array) {
		return Arrays.stream(array)
				.map(value -> toFloat(value))
				.toArray(Double[]::new);
	}

	@Function
	public Double[] toFloatArray(Integer[] array) {
		return Arrays.stream(array)
				.map(value -> toFloat(value))
				.toArray(Double[]::new);
	}

	@Function
	public Double[] toFloatArray(String[] array) {
		return Arrays.stream(array)
				.map(value -> toFloat(value))
				.toArray(Double[]::new);
	}

	@Function
	public LocalDate toDate(String value) {
		// StringUtils.isEmpty treats null and "" alike, so both give null without parsing. A
		// string of only spaces is not empty and goes on to parsing, where it fails.
		return StringUtils.isEmpty(value) ? null : convertToDate(value);
	}

	@Function
	public LocalDateTime toDateTime(String value) {
		return StringUtils.isEmpty(value) ? null : convertToDateTime(value);
	}

	@Function
	public LocalDate[] toDateArray(String[] array) {
		return Arrays.stream(array)
				.map(date -> toDate(date))
				.toArray(LocalDate[]::new);
	}

	@Function
	public LocalDateTime[] toDateTimeArray(String[] array) {
		return Arrays.stream(array)
				.map(dateTime -> toDateTime(dateTime))
				.toArray(LocalDateTime[]::new);
	}

	/**
	 * Patterns are tried in order and the first successful parse wins. The year comes either first
	 * or last, with a dash or a dot as separator.
	 */
	private LocalDate convertToDate(String value) {
		return Stream.of("Y-M-d", "Y.M.d", "d-M-Y", "d.M.Y")
				.map(format -> {
					try {
						// Only the first ten characters are parsed, so any time part after the
						// date is ignored. A string shorter than ten characters throws
						// IndexOutOfBoundsException, which is caught like any other parse failure.
						return LocalDate.parse(value.substring(0, 10), DateTimeFormat.forPattern(format));
					} catch (IllegalArgumentException
							| UnsupportedOperationException
							| IndexOutOfBoundsException e) {
						// Returning null instead of rethrowing lets the stream try the next
						// pattern; the nonNull filter then drops the failed attempt.
						return null;
					}
				})
				.filter(Objects::nonNull)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Given string cannot be converted to date: " + value));
	}

	private LocalDateTime convertToDateTime(String value) {
		return Stream.of("Y-M-d", "Y.M.d", "d-M-Y", "d.M.Y", 
				"Y-M-d H:m:s", "Y.M.d H:m:s", "d-M-Y H:m:s", "d.M.Y H:m:s")
				.map(format -> {
					try {
						// The whole string is parsed, and parsing fails on leftover text. A value
						// with a time part therefore skips the four date-only patterns and matches
						// a later one, while a date-only value matches early and gets midnight.
						return DateTimeFormat.forPattern(format).parseLocalDateTime(value);
					} catch (IllegalArgumentException
							| UnsupportedOperationException
							| IndexOutOfBoundsException e) {
						return null;
					}
				})
				.filter(Objects::nonNull)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Given string cannot be converted to datetime: " + value));
	}

	@Function
    public String[] toStringArray(Variable variable) {
        // Only the four array types tested here are accepted. A string array is returned directly
        // with no conversion.
        if (variable.getType() == Types.STRING_ARRAY) {
            return (String[]) variable.getValue();
        } else if (variable.getType() == Types.INTEGER_ARRAY) {
            return toStringArray((Long[]) variable.getValue());
        } else if (variable.getType() == Types.FLOAT_ARRAY) {
            return toStringArray((Double[]) variable.getValue());
        } else if (variable.getType() == Types.DATE_ARRAY) {
            return toStringArray((LocalDate[]) variable.getValue());
        } else {
            // Any other type, scalar types included, ends up here.
            throw new IllegalArgumentException("You cannot use toStringArray function on variable with type:"
                    + variable.getType());
        }
    }

    @Function
    public Long[] toIntegerArray(Variable variable) {
        if (variable.getType() == Types.INTEGER_ARRAY) {
            return (Long[]) variable.getValue();
        } else if (variable.getType() == Types.STRING_ARRAY) {
            // String elements are parsed one by one, so a single non-integer entry fails the whole
            // call with NumberFormatException.
            return toIntegerArray((String[]) variable.getValue());
        } else {
            throw new IllegalArgumentException("You cannot use toIntegerArray function on variable with type:"
                    + variable.getType());
        }
    }

    @Function
    public Double[] toFloatArray(Variable variable) {
        if (variable.getType() == Types.FLOAT_ARRAY) {
            return (Double[]) variable.getValue();
        } else if (variable.getType() == Types.STRING_ARRAY) {
            // Each string goes through toFloat(String), so a null element becomes 0.0 rather than
            // failing.
            return toFloatArray((String[]) variable.getValue());
        } else {
            throw new IllegalArgumentException("You cannot use toDoubleArray function on variable with type:"
                    + variable.getType());
        }
    }

    @Function
    public LocalDate[] toDateArray(Variable variable) {
        if (variable.getType() == Types.DATE_ARRAY) {
            return (LocalDate[]) variable.getValue();
        } else if (variable.getType() == Types.STRING_ARRAY) {
            // Strings here go through the same patterns as
            // toDate.
            return Arrays.stream(((String[]) variable.getValue()))
                    .map(date -> toDate(date))
                    .toArray(LocalDate[]::new);
        } else {
            throw new IllegalArgumentException("You cannot use toDateArray function on variable with type:"
                    + variable.getType());
        }
    }

	private String toDefaultString(Object value) {
		// Null becomes the empty string rather than the text "null" that String.valueOf would
		// give.
		return value != null ? value.toString() : "";
	}

}
