/*
 * Reads and writes the per-language translation files, with one file per language code.
 * getTranslations caches each file's texts together with its last-modified time and reloads them
 * when the time changes. updateTranslation rewrites whole files and drops their cache entries.
 * Both take the class lock, so a reload never runs while this class is writing a file.
 */
package com.valdador.pwfl.i18n.xpdl;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The per-locale XPDL translation files: &lt;home&gt;/translations/xpdl_&lt;language&gt;.properties (UTF-8), one for
 * every language of the system parameter SUPPORTED_LANGUAGES. Their texts override the texts of the
 * packages themselves.
 */
public class TranslationUtils {

	private static final String DIRECTORY = "translations";

	/**
	 * Keyed by language-only locales, so "pl_PL" and "pl" share one entry and one file.
	 */
	private static final Map<Locale, CachedFile> cache = new ConcurrentHashMap<>();

	/** The translation file of every supported locale; a file may not exist yet. */
	public static Map<Locale, File> getSupportedTranslationsFiles() {
		Map<Locale, File> files = new LinkedHashMap<>();
		// Semicolon-separated codes: "pl;en;" gives two locales, and blank parts are skipped.
		String languages = StringUtils.defaultString(SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES));
		for (String language : languages.split(";")) {
			if (StringUtils.isNotBlank(language)) {
				Locale locale = new Locale(language.trim());
				files.put(locale, getTranslationsFile(locale));
			}
		}
		return files;
	}

	/**
	 * Writes the translations into the files of their locales. With overwrite false a key already
	 * in a file keeps its text.
	 */
	public static synchronized void updateTranslation(boolean overwrite, Map<Locale, Map<String, String>> translations) throws IOException {
		for (Map.Entry<Locale, Map<String, String>> entry : translations.entrySet()) {
			// Only the language is kept, so a country-specific locale writes into the file of its
			// language.
			File file = getTranslationsFile(new Locale(entry.getKey().getLanguage()));
			Properties properties = read(file);
			entry.getValue().forEach((key, value) -> {
				if (overwrite || !properties.containsKey(key)) {
					properties.setProperty(key, value);
				}
			});
			// Creates the translations directory on the first write.
			Files.createDirectories(file.getParentFile().toPath());
			try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
				// store rewrites the whole file from the merged properties; comments that were in
				// the file are not kept.
				properties.store(writer, "XPDL translations");
			}
			// Removed so the next getTranslations reloads the file, even if the new last-modified
			// time equals the cached one.
			cache.remove(new Locale(entry.getKey().getLanguage()));
		}
	}

	/** The translations of the locale's language; empty when it has no file. */
	public static Map<String, String> getTranslations(Locale locale) {
		Locale language = new Locale(locale.getLanguage());
		File file = getTranslationsFile(language);
		// A missing file gives 0, so its cached entry is an empty map until the file appears.
		long modified = file.lastModified();
		CachedFile cached = cache.get(language);
		if (cached == null || cached.modified != modified) {
			// Shares the lock of updateTranslation; two threads that both miss the cache may each
			// reload the file.
			synchronized (TranslationUtils.class) {
				Map<String, String> texts = new HashMap<>();
				try {
					read(file).forEach((key, value) -> texts.put((String) key, (String) value));
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read " + file, e);
				}
				// Unmodifiable because the same map is handed to every caller until the file
				// changes.
				cached = new CachedFile(modified, Collections.unmodifiableMap(texts));
				cache.put(language, cached);
			}
		}
		return cached.texts;
	}

	private static File getTranslationsFile(Locale locale) {
		// With home "/opt/pw" and locale "en" the path is /opt/pw/translations/xpdl_en.properties;
		// without the property it is relative to the working directory.
		String home = System.getProperty("plusworkflow.home", ".");
		return new File(new File(home, DIRECTORY), "xpdl_" + locale.getLanguage() + ".properties");
	}

	private static Properties read(File file) throws IOException {
		Properties properties = new Properties();
		// A missing file reads as empty properties rather than an error.
		if (file.exists()) {
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				properties.load(reader);
			}
		}
		return properties;
	}

	private static final class CachedFile {
		private final long modified;
		private final Map<String, String> texts;

		private CachedFile(long modified, Map<String, String> texts) {
			this.modified = modified;
			this.texts = texts;
		}
	}
}
