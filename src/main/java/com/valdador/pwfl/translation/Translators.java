package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.support.I18NCustomTranslator;
import com.valdador.pwfl.translation.support.SystemTranslator;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The translators of the program. Classes of the program translate with the system translator (the message bundle
 * with the administrator's changes); all SERVER translators are that one and the translator of the custom names.
 */
public final class Translators {

	private static final Translator SYSTEM = new SystemTranslator();

	private static final List<Translator> SERVER = Collections.unmodifiableList(Arrays.asList(SYSTEM, new I18NCustomTranslator()));

	private Translators() {
	}

	public static Translator get(Class<?> type) {
		return SYSTEM;
	}

	public static List<Translator> getAll(TranslatorScope scope) {
		return SERVER;
	}
}
