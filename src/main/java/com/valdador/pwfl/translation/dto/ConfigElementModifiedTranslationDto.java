package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A changed configuration element translation sent by the translation editor.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ConfigElementModifiedTranslationDto {

	private TranslatedConfigElementType source;
	private Long translatedEntityId;
	private TranslatedFieldType translatedFieldType;
	// null: the translation is removed
	private String value;
}
