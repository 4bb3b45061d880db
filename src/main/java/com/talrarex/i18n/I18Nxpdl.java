package com.talrarex.i18n;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.xpdl.TranslationUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translations of the texts of XPDL packages, by XpdlKey: the locale's XPDL translation file first,
 * then the text in the package itself.
 */
public class I18Nxpdl extends AbstractI18N {

	private static final Logger log = LoggerFactory.getLogger(I18Nxpdl.class);

	public I18Nxpdl() {
		super();
	}

	public I18Nxpdl(Locale locale) {
		super(locale);
	}

	public I18Nxpdl(HttpServletRequest request) {
		super(request);
	}

	/** The translation, or the key itself (logged) when there is none. */
	public String getString(String key) {
		String text = find(key);
		if (text == null && key != null) {
			log.debug("No XPDL translation for \"{}\" in locale {}", key, getLocale());
			return key;
		}
		return text;
	}

	/**
	 * The translation of the key, else that of the fallback key (e.g. a participant declared in the process, else
	 * in the package), else the fallback key itself (logged).
	 */
	public String getString(String key, String fallbackKey) {
		String text = find(key);
		return text != null ? text : getString(fallbackKey);
	}

	/** The translation, or the key itself when there is none. */
	public String getStringSilent(String key) {
		String text = find(key);
		return text != null ? text : key;
	}

	/** The translation, or the given default when there is none. */
	public String getStringWithDefault(String key, String defaultValue) {
		String text = find(key);
		return text != null ? text : defaultValue;
	}

	private String find(String key) {
		if (key == null) {
			return null;
		}
		String text = TranslationUtils.getTranslations(getLocale()).get(key);
		if (text == null) {
			text = XpdlPackageManager.getInstance().getPackageText(key);
		}
		return text;
	}
}
