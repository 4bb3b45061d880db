package com.valdador.pwfl.translation;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The languages that translations are kept for (system parameter SUPPORTED_LANGUAGES, e.g. "pl;en"); a translation
 * is stored under the language code of its locale.
 */
final class TranslationLocales {

	private TranslationLocales() {
	}

	static List<String> getLocales() {
		String languages = StringUtils.defaultString(SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES));
		return Arrays.stream(languages.split(";"))
				.map(String::trim)
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList());
	}

	static String language(Locale locale) {
		if (locale == null || StringUtils.isEmpty(locale.getLanguage())) {
			throw new IllegalArgumentException("Invalid locale: " + locale);
		}
		return locale.getLanguage();
	}
}
