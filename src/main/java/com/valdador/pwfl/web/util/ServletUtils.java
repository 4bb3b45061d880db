package com.valdador.pwfl.web.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Reading of request parameters.
 */
public final class ServletUtils {

	private ServletUtils() {
	}

	// A null or blank parameter gives null; any other text must be a whole number (NumberFormatException otherwise).
	public static Long readLong(String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		return Long.valueOf(value.trim());
	}
}
