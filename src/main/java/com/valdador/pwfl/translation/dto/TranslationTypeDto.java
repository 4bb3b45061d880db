package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.configuration.dto.translations.TranslationType;
import com.valdador.pwfl.i18n.MessageHelper;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A kind of translations with its name in the user's language.
 */
@Getter
@AllArgsConstructor
public class TranslationTypeDto {

	private final String name;

	private final String translatedName;

	public static TranslationTypeDto from(TranslationType type) {
		return new TranslationTypeDto(type.name(), MessageHelper.getMessage(type.getTranslationKey()));
	}
}
