/*
 * Builds the lists shown for translating configuration element texts. getDefaultTranslations walks
 * each element kind whose entity is mapped. For each element row it adds a NAME entry and, where
 * the kind has a description property, a DESCRIPTION entry, both with a null locale and the
 * element's own text as value. getModifiedTranslations loads the stored translations of one
 * language and adds to each its element's name, read once per kind into a per-call map.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;
import com.valdador.pwfl.translation.entity.ConfigElementTranslation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The texts of the configuration elements: their own names and descriptions (defaults) and their stored
 * translations (table pm_config_element_translations).
 */
@Component
public class ConfigElementTranslationProvider {

	@Autowired
	private SessionFactory sessionFactory;

	@Transactional(readOnly = true)
	public List<ConfigElementTranslationDto> getDefaultTranslations() {
		List<ConfigElementTranslationDto> translations = new ArrayList<>();
		for (TranslatedConfigElementType type : TranslatedConfigElementType.values()) {
			// Kinds whose entity is not mapped are skipped, since a query over them would name an
			// unknown entity.
			if (!ConfigElements.isMapped(sessionFactory, type)) {
				continue;
			}
			for (Object[] row : ConfigElements.readAll(session(), type)) {
				// The id column may come back as any numeric type, so it is read through Number.
				Long id = ((Number) row[0]).longValue();
				String name = row[1] != null ? row[1].toString() : null;
				translations.add(new ConfigElementTranslationDto(type, id, name, TranslatedFieldType.NAME, null, name));
				// row[2] exists only when this same property is set, because readAll adds the
				// description column under that same check.
				if (type.getProperty(TranslatedFieldType.DESCRIPTION) != null) {
					String description = row[2] != null ? row[2].toString() : null;
					translations.add(new ConfigElementTranslationDto(type, id, name, TranslatedFieldType.DESCRIPTION, null, description));
				}
			}
		}
		return translations;
	}

	@Transactional(readOnly = true)
	public List<ConfigElementTranslationDto> getModifiedTranslations(Locale locale) {
		// Stored translations are keyed by the language string, not by the full Locale.
		String language = TranslationLocales.language(locale);
		List<ConfigElementTranslation> stored = session()
				.createQuery("from ConfigElementTranslation where locale = :locale order by source, entityId, fieldType",
						ConfigElementTranslation.class)
				.setParameter("locale", language)
				.list();
		Map<TranslatedConfigElementType, Map<Long, String>> names = new EnumMap<>(TranslatedConfigElementType.class);
		List<ConfigElementTranslationDto> translations = new ArrayList<>();
		for (ConfigElementTranslation translation : stored) {
			// The first translation of a kind loads all that kind's names; the name is null when
			// the element no longer exists or its kind is not mapped.
			String name = names.computeIfAbsent(translation.getSource(), this::readNames).get(translation.getEntityId());
			translations.add(new ConfigElementTranslationDto(translation.getSource(), translation.getEntityId(), name,
					translation.getFieldType(), translation.getLocale(), translation.getTranslationValue()));
		}
		return translations;
	}

	private Map<Long, String> readNames(TranslatedConfigElementType type) {
		Map<Long, String> names = new HashMap<>();
		if (ConfigElements.isMapped(sessionFactory, type)) {
			for (Object[] row : ConfigElements.readAll(session(), type)) {
				names.put(((Number) row[0]).longValue(), row[1] != null ? row[1].toString() : null);
			}
		}
		return names;
	}

	private Session session() {
		return sessionFactory.getCurrentSession();
	}
}
