package com.talrarex.util.json.extjs;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Conversions of values that the Ext JS client sends.
 */
public class CustomUtils {

	private static final String SYSTEM_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String[] CLIENT_DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy" };

	/** A date from the client as the program's date-time text (yyyy-MM-dd HH:mm:ss); other text is kept as it is. */
	public String convertDateToSystem(String value) {
		if (value == null || value.trim().isEmpty()) {
			return value;
		}
		for (String pattern : CLIENT_DATE_FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try {
				return new SimpleDateFormat(SYSTEM_DATE_FORMAT).format(format.parse(value.trim()));
			} catch (ParseException e) {
				// next format
			}
		}
		return value;
	}
}
