package com.valdador.pwfl.translation.configElements;

/**
 * The translated fields of a configuration element.
 */
public enum TranslatedFieldType {
	NAME,
	DESCRIPTION
}
