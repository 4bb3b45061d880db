package com.valdador.pwfl.web.support;

import com.talrarex.i18n.AbstractI18N;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * The locale of the logged user: the one chosen in the session (the same attribute that AbstractI18N reads),
 * otherwise the browser's locale when the messages have its language, otherwise English.
 * Named "localeResolver", so the DispatcherServlet uses it too.
 */
@Component("localeResolver")
public class UserLocaleResolver extends SessionLocaleResolver {

	@Override
	protected Locale determineDefaultLocale(HttpServletRequest request) {
		Locale browserLocale = AbstractI18N.getFromBrowserSettings(request);
		if (AbstractI18N.isLocaleSupported(browserLocale)) {
			return browserLocale;
		}
		return Locale.ENGLISH;
	}
}
