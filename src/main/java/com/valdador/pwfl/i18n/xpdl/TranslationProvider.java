package com.valdador.pwfl.i18n.xpdl;

import java.util.Map;

/**
 * The texts a package version added or changed against its previous version, by XpdlKey.
 */
public interface TranslationProvider {

	Map<String, String> getUpdatedTranslations(String packageId, String packageVersion);
}
