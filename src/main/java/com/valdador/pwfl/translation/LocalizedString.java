package com.valdador.pwfl.translation;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A message key with its translator and arguments, translated when it is read (in the reader's language).
 */
public class LocalizedString {

	private final String key;

	private final Translator translator;

	private final Object[] args;

	public LocalizedString(String key, Translator translator, Object[] args) {
		this.key = key;
		this.translator = translator;
		this.args = args;
	}

	/**
	 * The text in the current user's language; the key when the translator has none.
	 */
	public String get() {
		try {
			return translator.getMessage(key, LocaleContextHolder.getLocale(), args);
		} catch (NoTranslationException e) {
			return key;
		}
	}

	@Override
	public String toString() {
		return get();
	}
}
