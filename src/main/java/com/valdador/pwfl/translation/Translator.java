package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Map;

/**
 * A source of texts: all its texts of a locale, or the text of one key formatted with its arguments.
 */
public interface Translator {

	Map<String, String> getMessages(Locale locale);

	/**
	 * The text of the key; NoTranslationException when this translator has none.
	 */
	String getMessage(String key, Locale locale, Object... args) throws NoTranslationException;
}
