/*
 * Writes custom translations inside the caller's Hibernate transaction and then has the provider's
 * cache cleared. updateTranslations treats a null value as "remove" and anything else as "add or
 * change". resetTranslations deletes a whole language in one statement. save reports through
 * TranslationChange what it did, which the import counts.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.CustomModifiedTranslationDto;
import com.valdador.pwfl.translation.entity.CustomTranslation;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes the translations of user-given names.
 */
@Service
public class CustomTranslationService {

	@Autowired
	private SessionFactory sessionFactory;

	@Autowired
	private CustomTranslationProvider provider;

	public List<String> getLocales() {
		return TranslationLocales.getLocales();
	}

	@Transactional
	public void updateTranslations(List<CustomModifiedTranslationDto> translations, Locale locale) {
		String language = TranslationLocales.language(locale);
		for (CustomModifiedTranslationDto translation : translations) {
			// Only null deletes; an empty string is not null and is stored through save. Removing
			// a key that has no row does nothing.
			if (translation.getValue() == null) {
				CustomTranslation stored = find(translation.getKey(), language);
				if (stored != null) {
					session().delete(stored);
				}
			} else {
				save(translation.getKey(), language, translation.getValue());
			}
		}
		// Called once after the loop, so the cache is cleared a single time for the whole batch.
		provider.clearCacheAfterCommit();
	}

	@Transactional
	public void resetTranslations(Locale locale) {
		String language = TranslationLocales.language(locale);
		// A bulk HQL delete bypasses the session's entities, which is why the cache is cleared
		// explicitly afterwards.
		session().createQuery("delete from CustomTranslation where locale = :locale")
				.setParameter("locale", language)
				.executeUpdate();
		provider.clearCacheAfterCommit();
	}

	// Within a transaction
	TranslationChange save(String key, String language, String value) {
		// A blank key throws an unchecked exception, so the surrounding @Transactional call rolls
		// back everything saved before it.
		if (StringUtils.isBlank(key)) {
			throw new IllegalArgumentException("A custom translation needs a key");
		}
		CustomTranslation stored = find(key, language);
		if (stored == null) {
			stored = new CustomTranslation();
			stored.setTranslationKey(key);
			stored.setLocale(language);
			stored.setTranslationValue(value);
			session().save(stored);
			return TranslationChange.ADDED;
		}
		// If the stored text equals the new one (for example "Faktura" and "Faktura"), the result
		// is NONE and nothing is written.
		if (Objects.equals(stored.getTranslationValue(), value)) {
			return TranslationChange.NONE;
		}
		// The entity is managed by the session, so the changed value is flushed at commit without
		// an explicit update call.
		stored.setTranslationValue(value);
		return TranslationChange.MODIFIED;
	}

	private CustomTranslation find(String key, String language) {
		return session()
				.createQuery("from CustomTranslation where translationKey = :key and locale = :locale", CustomTranslation.class)
				.setParameter("key", key)
				.setParameter("locale", language)
				.uniqueResult();
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}
}
