package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatorScope;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A system message text of a language: the bundle's (default) or the administrator's (modified).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SystemTranslationDto {

	private String source;
	private TranslatorScope scope;
	private String key;
	private String locale;
	private String value;
}
