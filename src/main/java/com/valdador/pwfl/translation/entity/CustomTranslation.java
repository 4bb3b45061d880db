/*
 * Maps one row of pm_custom_translations through JPA; the unique constraint on translation_key and
 * locale keeps one value per name and language.
 */
package com.valdador.pwfl.translation.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A translation, in one language, of a name that users gave (the key is the name itself).
 */
@Entity
@Table(name = "pm_custom_translations", uniqueConstraints = @UniqueConstraint(columnNames = { "translation_key", "locale" }))
@Getter
@Setter
@NoArgsConstructor
public class CustomTranslation {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	// The name itself, up to 1000 characters, rather than a generated code.
	@Column(name = "translation_key", nullable = false, length = 1000)
	private String translationKey;

	@Column(name = "locale", nullable = false, length = 20)
	private String locale;

	// May be null, unlike the key and locale columns.
	@Column(name = "translation_value", length = 4000)
	private String translationValue;
}
