/*
 * Reads and writes XPDL translation entries kept in per-locale files. getTranslations keeps only
 * supported locale files the caller asked for. It parses each file through the overrider into
 * key/value pairs and keeps keys beginning with the package's key prefix. Writes are handed to
 * TranslationUtils.updateTranslation.
 */
package com.valdador.pwfl.xpdl.translation;

import com.google.common.collect.Multimap;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.xpdl.TranslationOverrider;
import com.valdador.pwfl.i18n.xpdl.TranslationUtils;
import com.valdador.pwfl.xpdl.XpdlTranslationService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("xpdlTranslationService")
@Provides(XpdlTranslationService.class)
@Slf4j
@RequiredArgsConstructor
public class XpdlTranslationServiceImpl implements XpdlTranslationService {

    @Autowired
    private TranslationOverrider translationOverrider;

    @Override
    public void addTranslations(Map<Locale, Map<String, String>> translations) throws Exception {
        TranslationUtils.updateTranslation(true, translations);
    }

    @Override
    public Map<Locale, Map<String, String>> getTranslations(String packageId, List<Locale> locales) {
        // Requested locales without a supported file are simply absent from the result, and an
        // empty list yields an empty map.
        return TranslationUtils.getSupportedTranslationsFiles().entrySet().stream()
                .filter(localeFileEntry -> locales.contains(localeFileEntry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> getForFile(entry.getValue(), packageId)));
    }

    @SneakyThrows
    private Map<String, String> getForFile(File file, String packageId) {
        String patternForPackage = XpdlKey.forPackage(packageId).getKey();
        return getTranslationsForFile(file).entrySet().stream()
                .filter(entry -> entry.getKey().startsWith(patternForPackage))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private Map<String, String> getTranslationsForFile(File file) throws IOException {
        // A missing file yields an empty map instead of an error.
        if (file.exists()) {
            Multimap<String, String> translations = translationOverrider.toProperties(file);
            // The multimap can hold several values per key; the merge keeps the one met later, so
            // values a then b for one key give b.
            return translations.entries().stream().collect(Collectors.toMap(
                    Map.Entry::getKey,
                    Map.Entry::getValue,
                    (val1, val2) -> val2));
        }
        return new HashMap<>();
    }
}
