package com.talrarex.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * Common part of the message readers: the locale they translate to and the static locale helpers.
 * All messages live in the one bundle "messages" (messages.properties, English texts).
 */
public abstract class AbstractI18N {

	static final String BUNDLE = "messages";

	// Language of the texts in the base bundle messages.properties.
	private static final String BASE_LANGUAGE = "en";

	// Same attribute as Spring's SessionLocaleResolver, so a Spring locale resolver sees the choice too.
	private static final String SESSION_LOCALE = SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME;

	// null means the current user's locale, looked up at each call.
	private final Locale locale;

	protected AbstractI18N() {
		this.locale = null;
	}

	protected AbstractI18N(Locale locale) {
		this.locale = locale;
	}

	/**
	 * The locale chosen in the request's session, otherwise the current user's locale.
	 */
	protected AbstractI18N(HttpServletRequest request) {
		this.locale = getSessionLocale(request);
	}

	protected Locale getLocale() {
		return locale != null ? locale : LocaleContextHolder.getLocale();
	}

	/**
	 * The browser's preferred locale (Accept-Language), or null when the browser sends none.
	 */
	public static Locale getFromBrowserSettings(HttpServletRequest request) {
		if (request == null || StringUtils.isBlank(request.getHeader("Accept-Language"))) {
			return null;
		}
		return request.getLocale();
	}

	/**
	 * A locale is supported when the message bundle has texts in its language.
	 */
	public static boolean isLocaleSupported(Locale locale) {
		if (locale == null || StringUtils.isEmpty(locale.getLanguage())) {
			return false;
		}
		if (BASE_LANGUAGE.equals(locale.getLanguage())) {
			return true;
		}
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, new Locale(locale.getLanguage()),
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			return locale.getLanguage().equals(bundle.getLocale().getLanguage());
		} catch (MissingResourceException e) {
			return false;
		}
	}

	/**
	 * Stores the language (a code such as "pl") as the session's locale; blank or "default" clears it.
	 */
	public static void setSessionLocale(HttpSession session, String language) {
		if (StringUtils.isBlank(language) || "default".equals(language)) {
			session.removeAttribute(SESSION_LOCALE);
		} else {
			session.setAttribute(SESSION_LOCALE, new Locale(language));
		}
	}

	private static Locale getSessionLocale(HttpServletRequest request) {
		HttpSession session = request != null ? request.getSession(false) : null;
		if (session != null) {
			Object sessionLocale = session.getAttribute(SESSION_LOCALE);
			if (sessionLocale instanceof Locale) {
				return (Locale) sessionLocale;
			}
		}
		return null;
	}
}
