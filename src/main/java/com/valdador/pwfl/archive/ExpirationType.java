package com.valdador.pwfl.archive;

/**
 * How a document class computes the expiry of its documents; the value is what DocumentClass
 * stores.
 */
public enum ExpirationType {
	DAY_COUNT("dayCnt"),
	END_DAY("endDay"),
	PERIOD("period");

	private final String value;

	ExpirationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getTranslationKey() {
		return "documentclass.expiration." + value;
	}
}
