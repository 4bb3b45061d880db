package com.valdador.pwfl.translation.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A changed custom translation sent by the translation editor.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CustomModifiedTranslationDto {

	private String key;
	// null: the translation is removed
	private String value;
}
