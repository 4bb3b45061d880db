package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.SystemModifiedTranslationDto;
import com.valdador.pwfl.translation.dto.SystemTranslationDto;
import com.valdador.pwfl.translation.entity.SystemTranslation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The administrator's changes of the system texts (table pm_system_translations). A changed text replaces the
 * bundle's text of its source, scope and key in its language. The changes are kept in memory per language.
 */
@Service
public class SystemTranslationService {

	static final String SYSTEM_SOURCE = "plusworkflow";

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private PlatformTransactionManager transactionManager;

	// language -> (source, scope, key) -> text
	private final Map<String, Map<String, String>> modifiedValues = new ConcurrentHashMap<>();

	// increased on every clearing of modifiedValues
	private final AtomicLong cacheGeneration = new AtomicLong();

	public List<String> getTranslationSources() {
		return Collections.singletonList(SYSTEM_SOURCE);
	}

	public List<String> getLocales() {
		return TranslationLocales.getLocales();
	}

	/**
	 * The text of the key in the locale's language: the changed one, else (for the program's own source) the
	 * bundle's.
	 */
	public Optional<SystemTranslationDto> findTranslation(String source, String key, Locale locale, TranslatorScope scope) {
		String language = TranslationLocales.language(locale);
		String value = getModifiedValue(source, scope, key, language);
		if (value == null && SYSTEM_SOURCE.equals(source)) {
			value = SystemTranslationProvider.bundleText(key, locale);
		}
		return Optional.ofNullable(value).map(text -> new SystemTranslationDto(source, scope, key, language, text));
	}

	// The changed text, or null
	String getModifiedValue(String source, TranslatorScope scope, String key, String language) {
		Map<String, String> values = modifiedValues.get(language);
		if (values == null) {
			long generation = cacheGeneration.get();
			values = loadModifiedValues(language);
			modifiedValues.put(language, values);
			if (cacheGeneration.get() != generation) {
				modifiedValues.remove(language, values);
			}
		}
		return values.get(id(source, scope, key));
	}

	private Map<String, String> loadModifiedValues(String language) {
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setReadOnly(true);
		return template.execute(status -> {
			Map<String, String> values = new HashMap<>();
			sessionFactory.getCurrentSession()
					.createQuery("from SystemTranslation where locale = :locale", SystemTranslation.class)
					.setParameter("locale", language)
					.list()
					.forEach(t -> values.put(id(t.getSource(), t.getScope(), t.getTranslationKey()), t.getTranslationValue()));
			return values;
		});
	}

	@Transactional
	public void updateTranslations(List<SystemModifiedTranslationDto> translations, Locale locale) {
		String language = TranslationLocales.language(locale);
		for (SystemModifiedTranslationDto translation : translations) {
			TranslatorScope scope = translation.getScope() != null ? translation.getScope() : TranslatorScope.SERVER;
			SystemTranslation stored = find(translation.getSource(), scope, translation.getKey(), language);
			if (translation.getValue() == null) {
				if (stored != null) {
					session().delete(stored);
				}
			} else {
				save(translation.getSource(), scope, translation.getKey(), language, translation.getValue(), stored);
			}
		}
		clearCacheAfterCommit();
	}

	/**
	 * Removes the changes of the language for the given sources (all sources when the list is empty).
	 */
	@Transactional
	public void resetTranslations(List<String> sources, Locale locale) {
		String language = TranslationLocales.language(locale);
		String hql = "delete from SystemTranslation where locale = :locale" + (sources.isEmpty() ? "" : " and source in (:sources)");
		org.hibernate.query.Query<?> query = session().createQuery(hql).setParameter("locale", language);
		if (!sources.isEmpty()) {
			query.setParameterList("sources", sources);
		}
		query.executeUpdate();
		clearCacheAfterCommit();
	}

	public void clearCacheAfterCommit() {
		AfterCommit.run(this::clearCache);
	}

	private void clearCache() {
		cacheGeneration.incrementAndGet();
		modifiedValues.clear();
	}

	/**
	 * Stores a text unless it is already the one in force (changed or the bundle's); within a transaction.
	 */
	TranslationChange importTranslation(String source, TranslatorScope scope, String key, String language, String value) {
		SystemTranslation stored = find(source, scope, key, language);
		if (stored == null && SYSTEM_SOURCE.equals(source)
				&& value.equals(SystemTranslationProvider.bundleText(key, new Locale(language)))) {
			return TranslationChange.NONE;
		}
		return save(source, scope, key, language, value, stored);
	}

	// stored: the stored text of the source, scope, key and language, or null
	private TranslationChange save(String source, TranslatorScope scope, String key, String language, String value,
			SystemTranslation stored) {
		if (StringUtils.isBlank(source) || StringUtils.isBlank(key)) {
			throw new IllegalArgumentException("A system translation needs a source and a key");
		}
		if (stored == null) {
			stored = new SystemTranslation();
			stored.setSource(source);
			stored.setScope(scope);
			stored.setTranslationKey(key);
			stored.setLocale(language);
			stored.setTranslationValue(value);
			session().save(stored);
			return TranslationChange.ADDED;
		}
		if (Objects.equals(stored.getTranslationValue(), value)) {
			return TranslationChange.NONE;
		}
		stored.setTranslationValue(value);
		return TranslationChange.MODIFIED;
	}

	private SystemTranslation find(String source, TranslatorScope scope, String key, String language) {
		return session()
				.createQuery("from SystemTranslation where source = :source and scope = :scope and translationKey = :key and locale = :locale",
						SystemTranslation.class)
				.setParameter("source", source)
				.setParameter("scope", scope)
				.setParameter("key", key)
				.setParameter("locale", language)
				.uniqueResult();
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}

	private static String id(String source, TranslatorScope scope, String key) {
		return source + '\u0000' + scope + '\u0000' + key;
	}
}
