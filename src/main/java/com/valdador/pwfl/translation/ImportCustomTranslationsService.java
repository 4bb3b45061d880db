/*
 * Feeds rows from an Excel or JSON export to CustomTranslationService.save, one call per language
 * text, and totals the changes. A row without a key throws and rolls the whole import back. The
 * provider cache is cleared after commit.
 */
package com.valdador.pwfl.translation;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.translation.TranslationImportReader.ImportRow;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Imports custom translations from the files the custom translation export writes (source, key, texts). A bad row
 * stops the import and nothing is stored.
 */
@Service
public class ImportCustomTranslationsService {

	/**
	 * Positional: cell 0 is "source" and cell 1 is "key", so language columns start at index 2.
	 * The source is read but not checked.
	 */
	private static final List<String> EXCEL_KEY_COLUMNS = Arrays.asList("source", "key");

	@Autowired
	private CustomTranslationService translationService;

	@Autowired
	private CustomTranslationProvider translationProvider;

	@Transactional
	public ImportTranslationsResult importTranslationsFromExcel(byte[] excelFileData) {
		return importRows(TranslationImportReader.fromExcel(excelFileData, EXCEL_KEY_COLUMNS));
	}

	@Transactional
	public ImportTranslationsResult importTranslationsFromJson(JsonNode jsonData) {
		return importRows(TranslationImportReader.fromJson(jsonData));
	}

	private ImportTranslationsResult importRows(List<ImportRow> rows) {
		ImportTranslationsResult result = new ImportTranslationsResult();
		for (ImportRow row : rows) {
			String key = row.field("key");
			// field trims to null, so a blank key also fails here, before save's blank-key check.
			if (key == null) {
				throw row.invalid();
			}
			row.values.forEach((language, value) -> result.count(translationService.save(key, language, value)));
		}
		// Reached only when every row passed, so a failed import leaves the cache untouched.
		translationProvider.clearCacheAfterCommit();
		return result;
	}
}
