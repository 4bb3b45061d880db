package com.talrarex.i18n;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * System messages of the message bundle in one locale (see AbstractI18N for how the locale is chosen).
 */
public class I18N extends AbstractI18N {

	public I18N() {
		super();
	}

	public I18N(Locale locale) {
		super(locale);
	}

	public I18N(HttpServletRequest request) {
		super(request);
	}

	/**
	 * The text of the key, with {0}-style placeholders filled from args; the key itself when the bundle lacks it.
	 */
	public String getString(String key, Object... args) {
		return MessageHelper.getMessage(key, getLocale(), args);
	}
}
