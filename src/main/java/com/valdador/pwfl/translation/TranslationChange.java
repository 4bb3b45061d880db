package com.valdador.pwfl.translation;

/**
 * What saving one translation did.
 */
enum TranslationChange {
	ADDED,
	MODIFIED,
	NONE
}
