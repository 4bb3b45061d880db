package com.valdador.pwfl.translation;

import lombok.Getter;

/**
 * Counts of an import: translations added and translations changed.
 */
@Getter
public class ImportTranslationsResult {

	private int addedCount;

	private int modifiedCount;

	void count(TranslationChange change) {
		if (change == TranslationChange.ADDED) {
			addedCount++;
		} else if (change == TranslationChange.MODIFIED) {
			modifiedCount++;
		}
	}
}
