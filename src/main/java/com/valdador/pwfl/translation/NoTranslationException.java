package com.valdador.pwfl.translation;

import java.util.Locale;

/**
 * A translator has no text for the key in the locale.
 */
public class NoTranslationException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoTranslationException(String key, Locale locale) {
		super("No translation for key \"" + key + "\" in locale " + locale);
	}
}
