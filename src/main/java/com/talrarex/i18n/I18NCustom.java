package com.talrarex.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translations of names that users give to configuration elements (document classes, views, reports, positions,
 * dashboards...). A name with no translation stays as it is.
 */
public class I18NCustom extends AbstractI18N {

	private static final Logger log = LoggerFactory.getLogger(I18NCustom.class);

	public I18NCustom() {
		super();
	}

	public I18NCustom(Locale locale) {
		super(locale);
	}

	public I18NCustom(HttpServletRequest request) {
		super(request);
	}

	public ResourceBundle getBundle() {
		return ResourceBundle.getBundle(BUNDLE, getLocale());
	}

	/**
	 * The translation of the key; throws MissingResourceException when there is none.
	 */
	public String tryGetString(String key) {
		return getBundle().getString(key);
	}

	/**
	 * The translation of the key, or the key itself (logged) when there is none.
	 */
	public String getString(String key) {
		if (key == null) {
			return null;
		}
		try {
			return tryGetString(key);
		} catch (MissingResourceException e) {
			log.debug("No translation for \"{}\" in locale {}", key, getLocale());
			return key;
		}
	}

	/**
	 * The translation of the key, or the key itself when there is none.
	 */
	public String getStringSilent(String key) {
		if (key == null) {
			return null;
		}
		try {
			return tryGetString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
