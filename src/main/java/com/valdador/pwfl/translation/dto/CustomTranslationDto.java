package com.valdador.pwfl.translation.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A stored translation of a user-given name.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class CustomTranslationDto {

	private String key;
	private String locale;
	private String value;
}
