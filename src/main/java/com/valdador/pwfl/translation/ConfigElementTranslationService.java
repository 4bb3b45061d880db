/*
 * Writes and removes the stored translations of configuration element names and descriptions for
 * one language. After each change it has the whole translation cache dropped once the transaction
 * commits. updateTranslations deletes a translation whose new value is null and otherwise goes
 * through save, which inserts a row, updates it or leaves it as it is. resetTranslations deletes
 * in bulk. The package-level save and invalidateCacheAfterCommit let other code in the package do
 * the same within its own transaction.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.dto.ConfigElementModifiedTranslationDto;
import com.valdador.pwfl.translation.entity.ConfigElementTranslation;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the translations of configuration element names and descriptions.
 */
@Service
public class ConfigElementTranslationService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private ConfigElementTranslationsCache cache;

	// The kinds of elements that the program holds
	public List<String> getTranslationSources() {
		// The enum names returned are what resetTranslations turns back into kinds with valueOf.
		return Arrays.stream(TranslatedConfigElementType.values())
				.filter(type -> ConfigElements.isMapped(sessionFactory, type))
				.map(Enum::name)
				.collect(Collectors.toList());
	}

	public List<String> getLocales() {
		return TranslationLocales.getLocales();
	}

	@Transactional
	public void updateTranslations(List<ConfigElementModifiedTranslationDto> translations, Locale locale) {
		String language = TranslationLocales.language(locale);
		for (ConfigElementModifiedTranslationDto translation : translations) {
			// A null value removes the stored translation, so the cache falls back to the
			// element's own text; with nothing stored it does nothing.
			if (translation.getValue() == null) {
				ConfigElementTranslation stored = find(translation.getSource(), translation.getTranslatedEntityId(),
						translation.getTranslatedFieldType(), language);
				if (stored != null) {
					session().delete(stored);
				}
			} else {
				save(translation.getSource(), translation.getTranslatedEntityId(), translation.getTranslatedFieldType(),
						language, translation.getValue());
			}
		}
		// Invalidation is registered once after the loop and runs only on commit, so a rolled-back
		// change leaves the cache as it was.
		cache.invalidateAllAfterCommit();
	}

	/**
	 * Removes the translations of the language for the given kinds of elements (all kinds when the list is empty).
	 */
	@Transactional
	public void resetTranslations(List<String> sources, Locale locale) {
		String language = TranslationLocales.language(locale);
		List<TranslatedConfigElementType> types = sources.stream()
				.map(TranslatedConfigElementType::valueOf)
				.collect(Collectors.toList());
		Query<?> query = session().createQuery("delete from ConfigElementTranslation where locale = :locale"
				+ (types.isEmpty() ? "" : " and source in (:sources)"))
				.setParameter("locale", language);
		if (!types.isEmpty()) {
			query.setParameterList("sources", types);
		}
		query.executeUpdate();
		cache.invalidateAllAfterCommit();
	}

	// Within a transaction
	TranslationChange save(TranslatedConfigElementType source, Long entityId, TranslatedFieldType fieldType, String language,
			String value) {
		// Checked before the lookup, since the query cannot match a row on a null source, id or
		// field type.
		if (source == null || entityId == null || fieldType == null) {
			throw new IllegalArgumentException("A configuration element translation needs a source, an element id and a field type");
		}
		// uniqueResult throws when more than one row matches, so at most one row per element,
		// field and language is expected.
		ConfigElementTranslation stored = find(source, entityId, fieldType, language);
		if (stored == null) {
			stored = new ConfigElementTranslation();
			stored.setSource(source);
			stored.setEntityId(entityId);
			stored.setFieldType(fieldType);
			stored.setLocale(language);
			stored.setTranslationValue(value);
			session().save(stored);
			return TranslationChange.ADDED;
		}
		// Objects.equals also compares null values. For example, if stored "Order" and new
		// "Order", NONE is returned and no write happens.
		if (Objects.equals(stored.getTranslationValue(), value)) {
			return TranslationChange.NONE;
		}
		// The row is a managed entity of the current session, so the changed value is flushed with
		// the transaction without an explicit save.
		stored.setTranslationValue(value);
		return TranslationChange.MODIFIED;
	}

	void invalidateCacheAfterCommit() {
		cache.invalidateAllAfterCommit();
	}

	private ConfigElementTranslation find(TranslatedConfigElementType source, Long entityId, TranslatedFieldType fieldType,
			String language) {
		return session()
				.createQuery("from ConfigElementTranslation where source = :source and entityId = :id"
						+ " and fieldType = :fieldType and locale = :locale", ConfigElementTranslation.class)
				.setParameter("source", source)
				.setParameter("id", entityId)
				.setParameter("fieldType", fieldType)
				.setParameter("locale", language)
				.uniqueResult();
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}
}
