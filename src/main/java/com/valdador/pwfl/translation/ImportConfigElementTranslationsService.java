/*
 * Turns rows read from an Excel or JSON export into ConfigElementTranslationService.save calls,
 * one per language text, and counts what was added or changed. The element id comes from the "id"
 * column in Excel and from the middle part of the "key" field in JSON. In both formats, source and
 * field type come from their own fields. The first bad row throws, which rolls back the
 * transaction. Cache invalidation is only requested once every row has been saved.
 */
package com.valdador.pwfl.translation;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.translation.TranslationImportReader.ImportRow;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Imports configuration element translations from the files the export writes. Excel: source, element id, field
 * type, a display key, texts; JSON: source, key (getConfigElementTranslationKey), translatedFieldType, texts. A bad
 * row stops the import and nothing is stored.
 */
@Service
public class ImportConfigElementTranslationsService {

	/**
	 * The reader maps the first cells of each row to these names by position, so the order must
	 * match the export. Language columns start after them, at index 4.
	 */
	private static final List<String> EXCEL_KEY_COLUMNS = Arrays.asList("source", "id", "translatedFieldType", "displayKey");

	private static final String KEY_SEPARATOR = ".";

	@Autowired
	private ConfigElementTranslationService translationService;

	/**
	 * The key of an element's field in the JSON files: source.id.fieldType, e.g. "DOCUMENT_CLASS.12.NAME".
	 */
	public String getConfigElementTranslationKey(ConfigElementTranslationDto translation) {
		// Example: source DOCUMENT_CLASS, entity id 12 and field NAME give
		// "DOCUMENT_CLASS.12.NAME".
		return translation.getSource().name() + KEY_SEPARATOR + translation.getTranslatedEntityId() + KEY_SEPARATOR
				+ translation.getTranslatedFieldType().name();
	}

	@Transactional
	public ImportTranslationsResult importTranslationsFromExcel(byte[] excelFileData) {
		return importRows(TranslationImportReader.fromExcel(excelFileData, EXCEL_KEY_COLUMNS), false);
	}

	@Transactional
	public ImportTranslationsResult importTranslationsFromJson(JsonNode jsonData) {
		return importRows(TranslationImportReader.fromJson(jsonData), true);
	}

	private ImportTranslationsResult importRows(List<ImportRow> rows, boolean json) {
		ImportTranslationsResult result = new ImportTranslationsResult();
		for (ImportRow row : rows) {
			// substringBetween returns the text between the first and second dot, so
			// "DOCUMENT_CLASS.12.NAME" gives "12". A key with fewer than two dots gives null, and
			// Long.valueOf then fails.
			String id = json ? StringUtils.substringBetween(row.field("key"), KEY_SEPARATOR, KEY_SEPARATOR) : row.field("id");
			TranslatedConfigElementType source;
			TranslatedFieldType fieldType;
			Long entityId;
			try {
				// valueOf throws NullPointerException for a missing field and
				// IllegalArgumentException for an unknown name; Long.valueOf throws
				// NumberFormatException. All three are caught below.
				source = TranslatedConfigElementType.valueOf(row.field("source"));
				fieldType = TranslatedFieldType.valueOf(row.field("translatedFieldType"));
				entityId = Long.valueOf(id);
			} catch (RuntimeException e) {
				// The row error is unchecked, so the @Transactional caller rolls back the rows
				// already saved.
				throw row.invalid();
			}
			// A row with no texts adds nothing; each language's result is counted as ADDED,
			// MODIFIED or NONE.
			row.values.forEach((language, value) -> result.count(translationService.save(source, entityId, fieldType, language, value)));
		}
		translationService.invalidateCacheAfterCommit();
		return result;
	}
}
