/*
 * Builds the audit display for a translation import from four raw entries: file format,
 * translation type, added count and modified count.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.configuration.dto.translations.TranslationType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportTranslationsFormatter extends Formatter {

    private static final Logger log = LoggerFactory.getLogger(ImportTranslationsFormatter.class);

    /**
     * These are the raw parameter names read from the incoming map.
     */
    private final String fileFormatKey = "fileFormat";
    private final String translationTypeKey = "translationType";
    private final String addedCountKey = "addedCount";
    private final String modifiedCountKey = "modifiedCount";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String fileFormat = map.get(fileFormatKey);
            // valueOf throws on a null or unknown name, and the catch below then returns an empty
            // map, so no partial result is produced.
            TranslationType translationType = TranslationType.valueOf(map.get(translationTypeKey));
            // A missing count defaults to 0, while non-numeric text throws NumberFormatException
            // and empties the whole result.
            int addedCount = map.get(addedCountKey) != null ? Integer.parseInt(map.get(addedCountKey)) : 0;
            int modifiedCount = map.get(modifiedCountKey) != null ? Integer.parseInt(map.get(modifiedCountKey)) : 0;

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            formattedMap.put(AuditParamsNames.FILE_FORMAT.name(), fileFormat);
            // The enum supplies a message key, and that key is resolved without an explicit
            // locale.
            formattedMap.put(AuditParamsNames.TRANSLATION_TYPE.name(), MessageHelper.getMessage(translationType.getTranslationKey()));
            formattedMap.put(AuditParamsNames.ADDED_TRANSLATIONS_COUNT.name(), String.valueOf(addedCount));
            formattedMap.put(AuditParamsNames.MODIFIED_TRANSLATIONS_COUNT.name(), String.valueOf(modifiedCount));
            return formattedMap;
        } catch (Exception e) {
            // Any failure is logged with its stack trace, and callers receive an empty map rather
            // than an exception.
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
