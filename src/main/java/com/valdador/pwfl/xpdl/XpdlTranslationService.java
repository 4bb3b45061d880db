package com.valdador.pwfl.xpdl;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The translations of XPDL package texts kept in the per-locale translation files.
 */
public interface XpdlTranslationService {

	/** Writes the translations (by locale, then XpdlKey) into the translation files. */
	void addTranslations(Map<Locale, Map<String, String>> translations) throws Exception;

	/** The package's translations of each given locale that has a translation file. */
	Map<Locale, Map<String, String>> getTranslations(String packageId, List<Locale> locales);
}
