/*
 * Produces a language's system texts in two views: every key of the "messages" bundle with its
 * default text, sorted by key, and the changes stored in the table, ordered by source and key.
 * Both views carry the locale's language code. The static helpers read the bundle of a language
 * without the JVM default locale fallback, which the service uses to compare and resolve texts.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.SystemTranslationDto;
import com.valdador.pwfl.translation.entity.SystemTranslation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The system texts of a language: the defaults of the message bundle and the administrator's changes.
 */
@Component
public class SystemTranslationProvider {

	static final String BUNDLE = "messages";

	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Every default is tagged with the system source and SERVER scope. keySet also includes keys
	 * inherited from the base bundle.
	 */
	public List<SystemTranslationDto> getDefaultTranslations(Locale locale) {
		String language = TranslationLocales.language(locale);
		ResourceBundle bundle = bundle(locale);
		List<String> keys = new ArrayList<>(bundle.keySet());
		Collections.sort(keys);
		return keys.stream()
				.map(key -> new SystemTranslationDto(SystemTranslationService.SYSTEM_SOURCE, TranslatorScope.SERVER, key,
						language, bundle.getString(key)))
				.collect(Collectors.toList());
	}

	@Transactional(readOnly = true)
	public List<SystemTranslationDto> getModifiedTranslations(Locale locale) {
		String language = TranslationLocales.language(locale);
		return sessionFactory.getCurrentSession()
				.createQuery("from SystemTranslation where locale = :locale order by source, translationKey", SystemTranslation.class)
				.setParameter("locale", language)
				.list().stream()
				.map(t -> new SystemTranslationDto(t.getSource(), t.getScope(), t.getTranslationKey(), t.getLocale(), t.getTranslationValue()))
				.collect(Collectors.toList());
	}

	// The bundle of the language without falling back to the JVM's default locale
	static ResourceBundle bundle(Locale locale) {
		// Only the language is kept, so "pl_PL" reads messages_pl. With no fallback, a language
		// without its own file gets the base bundle rather than the JVM default locale's file.
		// Without a base bundle, getBundle throws MissingResourceException.
		return ResourceBundle.getBundle(BUNDLE, new Locale(locale.getLanguage()),
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	// The bundle's text of the key, or null
	static String bundleText(String key, Locale locale) {
		try {
			// Null covers both a key missing from the bundle and no bundle at all, since getBundle
			// and getString both throw MissingResourceException.
			return bundle(locale).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
