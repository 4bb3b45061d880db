/*
 * Answers field-text lookups from a map keyed by kind, element id, field and language. An entry
 * that is missing is read in a read-only transaction of the Hibernate manager, and absence is
 * stored as an empty Optional so it is not read again. A generation counter, raised by each
 * invalidation, lets a lookup drop what it just stored when an invalidation ran during its read.
 * invalidateTranslations drops one element's entries at once; invalidateAllAfterCommit clears
 * everything after the current commit.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.entity.ConfigElementTranslation;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The shown texts of configuration element fields per language: the stored translation, else the element's own
 * text. A change of an element or of its translations must invalidate its entries.
 */
@Component
public class ConfigElementTranslationsCache {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * An empty Optional stands for a known null text, as ConcurrentHashMap cannot hold null
	 * values.
	 */
	private final Map<String, Optional<String>> translations = new ConcurrentHashMap<>();

	private final AtomicLong generation = new AtomicLong();

	/**
	 * The text of the element's field in the locale's language, or null when the element has none.
	 */
	public String getTranslation(TranslatedConfigElementType type, Long id, TranslatedFieldType fieldType, Locale locale) {
		String language = TranslationLocales.language(locale);
		String cacheKey = prefix(type, id) + fieldType + ':' + language;
		Optional<String> text = translations.get(cacheKey);
		if (text == null) {
			// The generation is taken before the read so that an invalidation during the read can
			// be detected afterwards.
			long seen = generation.get();
			text = Optional.ofNullable(read(type, id, fieldType, language));
			translations.put(cacheKey, text);
			if (generation.get() != seen) {
				// The two-argument remove deletes only this lookup's own value, so an entry stored
				// meanwhile by another lookup stays.
				translations.remove(cacheKey, text);
			}
		}
		return text.orElse(null);
	}

	private String read(TranslatedConfigElementType type, Long id, TranslatedFieldType fieldType, String language) {
		// The template joins an outer Hibernate transaction if one is active, and otherwise opens
		// its own.
		TransactionTemplate template = new TransactionTemplate(transactionManager);
		template.setReadOnly(true);
		return template.execute(status -> {
			Session session = sessionFactory.getCurrentSession();
			ConfigElementTranslation stored = session
					.createQuery("from ConfigElementTranslation where source = :source and entityId = :id"
							+ " and fieldType = :fieldType and locale = :locale", ConfigElementTranslation.class)
					.setParameter("source", type)
					.setParameter("id", id)
					.setParameter("fieldType", fieldType)
					.setParameter("locale", language)
					.uniqueResult();
			if (stored != null) {
				return stored.getTranslationValue();
			}
			// Without a stored translation the element's own text is used; for an unmapped kind
			// the result is null.
			return ConfigElements.isMapped(sessionFactory, type) ? ConfigElements.readField(session, type, id, fieldType) : null;
		});
	}

	public void invalidateTranslations(TranslatedConfigElementType type, Long id) {
		String prefix = prefix(type, id);
		// The generation is raised before removal so lookups already reading drop what they store.
		generation.incrementAndGet();
		translations.keySet().removeIf(key -> key.startsWith(prefix));
	}

	void invalidateAllAfterCommit() {
		AfterCommit.run(() -> {
			generation.incrementAndGet();
			translations.clear();
		});
	}

	private static String prefix(TranslatedConfigElementType type, Long id) {
		// The trailing colon keeps prefixes apart: for a kind K, element 1 has the prefix "K:1:",
		// which does not match the keys of element 12, starting "K:12:".
		return type.name() + ':' + id + ':';
	}
}
