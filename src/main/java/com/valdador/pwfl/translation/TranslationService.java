package com.valdador.pwfl.translation;

import org.springframework.stereotype.Service;

/**
 * Translates a key with the translators of a scope, in the current user's language (the key when none knows it).
 */
@Service
public class TranslationService {

	public String translate(String key, TranslatorScope scope) {
		return TranslationSupport.getMessage(key, Translators.getAll(scope));
	}
}
