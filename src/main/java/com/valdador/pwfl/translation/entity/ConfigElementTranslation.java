/*
 * Maps one row of pm_config_element_translations through JPA. The unique constraint on source,
 * entity_id, field_type and locale allows at most one row per field of an element and language, so
 * a second row with the same four values is refused by the database instead of being stored as a
 * duplicate.
 */
package com.valdador.pwfl.translation.entity;

import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The translation, in one language, of a field (name, description) of a configuration element.
 */
@Entity
@Table(name = "pm_config_element_translations",
		uniqueConstraints = @UniqueConstraint(columnNames = { "source", "entity_id", "field_type", "locale" }))
@Getter
@Setter
@NoArgsConstructor
public class ConfigElementTranslation {

	// Set by the database's identity column on insert, so it stays null until the entity is
	// persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	// Stored as the constant's name, so rows keep whatever name the constant had when they were
	// written.
	@Enumerated(EnumType.STRING)
	@Column(name = "source", nullable = false, length = 50)
	private TranslatedConfigElementType source;

	// A plain id rather than a mapped relation; it names one element only together with source.
	@Column(name = "entity_id", nullable = false)
	private Long entityId;

	@Enumerated(EnumType.STRING)
	@Column(name = "field_type", nullable = false, length = 20)
	private TranslatedFieldType fieldType;

	@Column(name = "locale", nullable = false, length = 20)
	private String locale;

	// The only nullable column; texts longer than 4000 characters do not fit it.
	@Column(name = "translation_value", length = 4000)
	private String translationValue;
}
