package com.valdador.pwfl.administration.configuration;

import org.apache.commons.lang3.StringUtils;

/**
 * Type of a system parameter. Values are stored as text; each type parses that text into its own
 * value class.
 */
public enum ParameterType {

	BOOLEAN,
	STRING,
	INTEGER,
	DOUBLE,
	PASSWORD,
	COMBOBOX;

	/**
	 * Checks and normalises the text of a new value. A blank number gives null; a text that is not
	 * a number of this type throws NumberFormatException.
	 */
	String normalize(String text) {
		if (text == null) {
			return null;
		}
		switch (this) {
			case BOOLEAN:
				return String.valueOf(Boolean.parseBoolean(text.trim()));
			case INTEGER:
				return StringUtils.isBlank(text) ? null : String.valueOf(Long.parseLong(text.trim()));
			case DOUBLE:
				return StringUtils.isBlank(text) ? null : String.valueOf(Double.parseDouble(text.trim()));
			default:
				return text;
		}
	}

	/**
	 * Turns normalised text into the value: Boolean, Long, Double or String.
	 */
	Object parse(String text) {
		if (text == null) {
			return null;
		}
		switch (this) {
			case BOOLEAN:
				return Boolean.valueOf(text);
			case INTEGER:
				return Long.valueOf(text);
			case DOUBLE:
				return Double.valueOf(text);
			default:
				return text;
		}
	}
}
