/*
 * Maps one row of pm_system_translations through JPA; the unique constraint on source, scope,
 * translation_key and locale keeps at most one override per message key, scope and language.
 */
package com.valdador.pwfl.translation.entity;

import com.valdador.pwfl.translation.TranslatorScope;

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
 * An administrator's text for a system message key (source, scope, key) in one language; it replaces the
 * text of the message bundle.
 */
@Entity
@Table(name = "pm_system_translations",
		uniqueConstraints = @UniqueConstraint(columnNames = { "source", "scope", "translation_key", "locale" }))
@Getter
@Setter
@NoArgsConstructor
public class SystemTranslation {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	// SystemTranslator merges only modified texts whose source is plusworkflow, so rows under
	// another source are not among its texts.
	@Column(name = "source", nullable = false, length = 100)
	private String source;

	// Stored as the constant's name; SERVER is the enum's only constant.
	@Enumerated(EnumType.STRING)
	@Column(name = "scope", nullable = false, length = 20)
	private TranslatorScope scope;

	@Column(name = "translation_key", nullable = false, length = 1000)
	private String translationKey;

	@Column(name = "locale", nullable = false, length = 20)
	private String locale;

	// The only nullable column; the four columns of the unique key may not be null.
	@Column(name = "translation_value", length = 4000)
	private String translationValue;
}
