package com.valdador.pwfl.translation;

import java.util.List;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Looks a key up in a list of translators, in order, in the current user's language.
 */
public final class TranslationSupport {

	private TranslationSupport() {
	}

	/**
	 * The first translator's text of the key, or the key itself when none has one.
	 */
	public static String getMessage(String key, List<Translator> translators) {
		return getMessageOrDefault(key, key, translators);
	}

	public static String getMessageOrDefault(String key, String defaultValue, List<Translator> translators) {
		Locale locale = LocaleContextHolder.getLocale();
		for (Translator translator : translators) {
			try {
				return translator.getMessage(key, locale);
			} catch (NoTranslationException e) {
				// the next translator may know it
			}
		}
		return defaultValue;
	}
}
