package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.Map;

/**
 * Base of the translators: a translator lists all its texts for a locale and resolves one key, with its
 * arguments, or reports that it has no text for it.
 */
public abstract class AbstractTranslator implements Translator {

	@Override
	public abstract Map<String, String> getMessages(Locale locale);

	@Override
	public String getMessage(String key, Locale locale, Object... args) throws NoTranslationException {
		return resolveMessage(key, locale, args);
	}

	protected abstract String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException;
}
