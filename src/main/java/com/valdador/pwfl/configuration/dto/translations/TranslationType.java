package com.valdador.pwfl.configuration.dto.translations;

/**
 * The kinds of translations that the administration edits, with the message key of their name.
 */
public enum TranslationType {
	SYSTEM("Tlumaczenia_systemowe"),
	CUSTOM("Tlumaczenia_niestandardowe"),
	CONFIG_ELEMENT("Elementy_konfiguracyjne_systemu");

	private final String translationKey;

	TranslationType(String translationKey) {
		this.translationKey = translationKey;
	}

	public String getTranslationKey() {
		return translationKey;
	}
}
