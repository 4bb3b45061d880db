/*
 * Serves the stored translations of user-given names, either as a key-ordered list for one
 * language or as single lookups from an in-memory map per language. The list is read fresh from
 * the table on each call. Lookups fill a language's map on first use and then answer from memory.
 * clearCacheAfterCommit drops every language's map through AfterCommit, so the next lookup of any
 * language reloads it from the table.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.CustomTranslationDto;
import com.valdador.pwfl.translation.entity.CustomTranslation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The stored translations of user-given names (table pm_custom_translations), kept in memory per language.
 */
@Component
public class CustomTranslationProvider {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private PlatformTransactionManager transactionManager;

	// language -> name -> translation
	private final Map<String, Map<String, String>> translations = new ConcurrentHashMap<>();

	@Transactional(readOnly = true)
	public List<CustomTranslationDto> getCustomTranslations(Locale locale) {
		// Throws IllegalArgumentException for a null locale or one with an empty language; only
		// the language part is matched, so "pl_PL" and "pl" read the same rows.
		String language = TranslationLocales.language(locale);
		return sessionFactory.getCurrentSession()
				.createQuery("from CustomTranslation where locale = :locale order by translationKey", CustomTranslation.class)
				.setParameter("locale", language)
				.list().stream()
				.map(t -> new CustomTranslationDto(t.getTranslationKey(), t.getLocale(), t.getTranslationValue()))
				.collect(Collectors.toList());
	}

	/**
	 * The stored translation of a name in the locale's language.
	 */
	public Optional<String> findTranslation(String key, Locale locale) {
		String language = TranslationLocales.language(locale);
		// computeIfAbsent runs load once per absent language; the map stays cached until
		// clearCacheAfterCommit empties the whole cache.
		Map<String, String> values = translations.computeIfAbsent(language, this::load);
		return Optional.ofNullable(values.get(key));
	}

	private Map<String, String> load(String language) {
		// findTranslation is not @Transactional, so the query gets its own read-only transaction
		// for getCurrentSession to bind to.
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setReadOnly(true);
		return template.execute(status -> {
			Map<String, String> values = new HashMap<>();
			sessionFactory.getCurrentSession()
					.createQuery("from CustomTranslation where locale = :locale", CustomTranslation.class)
					.setParameter("locale", language)
					.list()
					.forEach(t -> values.put(t.getTranslationKey(), t.getTranslationValue()));
			return values;
		});
	}

	public void clearCacheAfterCommit() {
		AfterCommit.run(translations::clear);
	}
}
