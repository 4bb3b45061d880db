/*
 * Parses uploaded translation files into ImportRow objects. Each row holds its position for error
 * messages, its key fields as raw text, and its texts per supported language. Excel is read from
 * the first sheet by column position. JSON is read by field name. A file that cannot be read
 * raises the invalid-file error. A malformed JSON element raises the invalid-row error with its
 * position. Checking the key fields is left to the calling import services.
 */
package com.valdador.pwfl.translation;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.util.exception.LocalizedServiceException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads translation files in the form the translation exports write. Excel: a header row, the key columns first,
 * then one column per language whose header ends with "_&lt;language&gt;". JSON: an array of objects with the key
 * fields and "value_&lt;language&gt;" fields. Only the supported languages and non-empty texts are kept.
 */
final class TranslationImportReader {

	/**
	 * Message keys passed to LocalizedServiceException.
	 */
	static final String INVALID_FILE = "translations.import.invalidFile";

	static final String INVALID_ROW = "translations.import.invalidRow";

	private static final String JSON_VALUE_PREFIX = "value_";

	private TranslationImportReader() {
	}

	/**
	 * number is the row number shown to the user: for Excel, the spreadsheet row (so the first
	 * data row is 2); for JSON, the element's 1-based position in the array.
	 */
	static final class ImportRow {

		final int number;

		/**
		 * Raw key cells or fields by name; field() trims them and turns blank into null.
		 */
		final Map<String, String> fields = new HashMap<>();

		// language -> text
		final Map<String, String> values = new LinkedHashMap<>();

		ImportRow(int number) {
			this.number = number;
		}

		String field(String name) {
			return StringUtils.trimToNull(fields.get(name));
		}

		LocalizedServiceException invalid() {
			return new LocalizedServiceException(INVALID_ROW, number);
		}
	}

	static List<ImportRow> fromExcel(byte[] data, List<String> keyColumns) {
		List<String> languages = supportedLanguages();
		List<ImportRow> rows = new ArrayList<>();
		DataFormatter formatter = new DataFormatter();
		// try-with-resources closes the workbook. Any read failure, such as bytes that are not a
		// workbook or an empty sheet list, becomes INVALID_FILE, while the
		// LocalizedServiceException caught below keeps its own key.
		try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(data))) {
			Sheet sheet = workbook.getSheetAt(0);
			Row header = sheet.getRow(0);
			if (header == null) {
				throw new LocalizedServiceException(INVALID_FILE);
			}
			Map<Integer, String> valueColumns = new LinkedHashMap<>();
			// The language is the header text after the last underscore, trimmed and lowercased:
			// "value_PL" gives "pl". A header without an underscore gives "" and is skipped, as is
			// any unsupported language. getLastCellNum is one past the last cell.
			for (int column = keyColumns.size(); column < header.getLastCellNum(); column++) {
				String language = StringUtils.substringAfterLast(formatter.formatCellValue(header.getCell(column)), "_")
						.trim().toLowerCase(Locale.ROOT);
				if (languages.contains(language)) {
					valueColumns.put(column, language);
				}
			}
			// Row 0 is the header; getLastRowNum is an inclusive index, hence <=.
			for (int number = 1; number <= sheet.getLastRowNum(); number++) {
				Row row = sheet.getRow(number);
				if (row == null) {
					continue;
				}
				ImportRow importRow = new ImportRow(number + 1);
				for (int column = 0; column < keyColumns.size(); column++) {
					importRow.fields.put(keyColumns.get(column), formatter.formatCellValue(row.getCell(column)));
				}
				valueColumns.forEach((column, language) -> {
					String value = formatter.formatCellValue(row.getCell(column));
					// Empty cells are left out, so a missing text leaves that language's stored
					// translation untouched instead of clearing it.
					if (StringUtils.isNotEmpty(value)) {
						importRow.values.put(language, value);
					}
				});
				// Rows whose key cells are all blank are dropped as empty lines, even if they
				// contain texts.
				if (importRow.fields.values().stream().anyMatch(StringUtils::isNotBlank)) {
					rows.add(importRow);
				}
			}
		} catch (LocalizedServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new LocalizedServiceException(INVALID_FILE);
		}
		return rows;
	}

	static List<ImportRow> fromJson(JsonNode json) {
		if (json == null || !json.isArray()) {
			throw new LocalizedServiceException(INVALID_FILE);
		}
		List<String> languages = supportedLanguages();
		List<ImportRow> rows = new ArrayList<>();
		int number = 0;
		for (JsonNode node : json) {
			number++;
			ImportRow row = new ImportRow(number);
			// A non-object element aborts the read with its 1-based position.
			if (!node.isObject()) {
				throw row.invalid();
			}
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				// JSON null becomes null; other values are taken as their asText form.
				String text = field.getValue().isNull() ? null : field.getValue().asText();
				if (field.getKey().startsWith(JSON_VALUE_PREFIX)) {
					// The prefix match is case-sensitive while the language is lowercased:
					// "value_PL" gives "pl", but "Value_pl" is stored as a key field.
					String language = field.getKey().substring(JSON_VALUE_PREFIX.length()).toLowerCase(Locale.ROOT);
					if (languages.contains(language) && StringUtils.isNotEmpty(text)) {
						row.values.put(language, text);
					}
				} else {
					row.fields.put(field.getKey(), text);
				}
			}
			// Unlike Excel, every element is kept even with no key fields; the import services
			// reject such rows.
			rows.add(row);
		}
		return rows;
	}

	private static List<String> supportedLanguages() {
		List<String> languages = new ArrayList<>();
		// Lowercased to match the lowercased header and field suffixes.
		TranslationLocales.getLocales().forEach(locale -> languages.add(locale.toLowerCase(Locale.ROOT)));
		return languages;
	}
}
