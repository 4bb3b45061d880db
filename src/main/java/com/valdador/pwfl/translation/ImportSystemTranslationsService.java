/*
 * Passes rows from an Excel or JSON export to SystemTranslationService.importTranslation, one call
 * per language text, and counts the results. A row is rejected if it lacks a source or key, names
 * a source the service does not list, or has an unknown scope. The first bad row throws and rolls
 * the import back.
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
 * Imports system texts from the files the system translation export writes (source, scope, key, texts). A text
 * equal to the one in force is not counted. A bad row stops the import and nothing is stored.
 */
@Service
public class ImportSystemTranslationsService {

	/**
	 * Cells 0 to 2 map to these names, and language columns start at index 3.
	 */
	private static final List<String> EXCEL_KEY_COLUMNS = Arrays.asList("source", "scope", "key");

	@Autowired
	private SystemTranslationService translationService;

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
			String source = row.field("source");
			String key = row.field("key");
			// Checked before the source and key, so an unknown scope is reported even when the key
			// is also missing; both give the same row error.
			TranslatorScope scope = scope(row);
			// The service lists only its own source, so any other source name rejects the row.
			if (source == null || key == null || !translationService.getTranslationSources().contains(source)) {
				throw row.invalid();
			}
			// importTranslation returns NONE for a text equal to the stored change or, with
			// nothing stored, to the bundle's text, so such texts are not counted.
			row.values.forEach((language, value) -> result.count(translationService.importTranslation(source, scope, key, language, value)));
		}
		translationService.clearCacheAfterCommit();
		return result;
	}

	/**
	 * A missing or blank scope means SERVER. A name that is not a TranslatorScope constant makes
	 * the row invalid.
	 */
	private static TranslatorScope scope(ImportRow row) {
		String scope = row.field("scope");
		if (scope == null) {
			return TranslatorScope.SERVER;
		}
		try {
			return TranslatorScope.valueOf(scope);
		} catch (IllegalArgumentException e) {
			throw row.invalid();
		}
	}
}
