package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatorScope;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A changed system text sent by the translation editor.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SystemModifiedTranslationDto {

	private String source;
	private TranslatorScope scope;
	private String key;
	// null: back to the bundle's text
	private String value;
}
