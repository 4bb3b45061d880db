package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A field of a configuration element: its own text (default, no locale) or its translation into a language.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ConfigElementTranslationDto {

	private TranslatedConfigElementType source;
	private Long translatedEntityId;
	private String translatedEntityName;
	private TranslatedFieldType translatedFieldType;
	private String locale;
	private String value;
}
