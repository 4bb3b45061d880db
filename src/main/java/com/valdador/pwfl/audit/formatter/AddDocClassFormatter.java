/*
 * Turns the raw parameters of a document-class creation audit event into an ordered map for
 * display. format copies most values under their input keys and moves a few under AuditParamsNames
 * keys. Flags go through the inherited translateBooleanValue with the request locale, and numbers
 * go through getNumericValue, which blanks empty or zero sizes. Any exception is logged, and an
 * empty map is returned in place of a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddDocClassFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddDocClassFormatter.class);

	private final String docClassIdKey = "docClassId";
	private final String docclassNameKey = "docclassName";
	private final String docclassDescrKey = "docclassDescr";
	private final String expireDocumentTypeKey = "expireDocumentType";
	private final String docclassExpiretionKey = "docclassExpiretion";
	private final String docclassExpiretion2Key = "docclassExpiretion2";
	private final String docclassExpiretion3Key = "docclassExpiretion3";
	private final String directoryNameKey = "directoryName";
	private final String docclassIndexingKey = "docclassIndexing";
	private final String docclassEncodingKey = "docclassEncoding";
	private final String cipherAlgorithmKey = "cipherAlgorithm";
	private final String keyLenghtKey = "keyLenght";
	private final String docclassComperssingKey = "docclassComperssing";
	private final String maxFileSizeKey = "maxFileSize";
	private final String iconKey = "icon";
	private final String iconColorKey = "iconColor";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			Locale locale = LocaleContextHolder.getLocale();

			// LinkedHashMap keeps insertion order, so the sequence of puts below is the order in
			// which the entries appear in the output.
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

			formattedMap.put(docClassIdKey, map.get(docClassIdKey));
			formattedMap.put(docclassNameKey, map.get(docclassNameKey));
			formattedMap.put(docclassDescrKey, map.get(docclassDescrKey));

			// The maximum file size moves to the MAXFILESIZE key. A missing, blank or "0" value is
			// written as "" rather than as a zero.
			formattedMap.put(AuditParamsNames.MAXFILESIZE.toString(), getNumericValue(map.get(maxFileSizeKey)));

			String expireDocumentType = map.get(expireDocumentTypeKey);
			// A null type stays null, because the translation helper is only called on a value
			// that is present.
			formattedMap.put(expireDocumentTypeKey, expireDocumentType == null ? null
					: UpdateDocClassFormatter.translateExpirationTypeName(expireDocumentType));

			formattedMap.put(docclassExpiretionKey, map.get(docclassExpiretionKey));
			formattedMap.put(docclassExpiretion2Key, map.get(docclassExpiretion2Key));
			formattedMap.put(docclassExpiretion3Key, map.get(docclassExpiretion3Key));

			formattedMap.put(AuditParamsNames.DOC_CLASS_DIRECTORY_NAME.toString(), map.get(directoryNameKey));

			formattedMap.put(docclassIndexingKey, translateBooleanValue(map.get(docclassIndexingKey), locale));

			String docClassEncoding = map.get(docclassEncodingKey);
			formattedMap.put(docclassEncodingKey, translateBooleanValue(docClassEncoding, locale));

			String cipherAlgorithm = map.get(cipherAlgorithmKey);
			// Boolean.valueOf is true only for "true" in any letter case, so null, "false" or
			// "yes" all blank the algorithm. An algorithm is therefore recorded only when encoding
			// is on.
			if (!Boolean.valueOf(docClassEncoding)) {
				cipherAlgorithm = "";
			}
			formattedMap.put(cipherAlgorithmKey, cipherAlgorithm);

			formattedMap.put(keyLenghtKey, getNumericValue(map.get(keyLenghtKey)));

			formattedMap.put(docclassComperssingKey, translateBooleanValue(map.get(docclassComperssingKey), locale));

			formattedMap.put(AuditParamsNames.ICON.name(), map.get(iconKey));
			formattedMap.put(AuditParamsNames.ICON_COLOR.name(), map.get(iconColorKey));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
	
	/**
	 * Returns the value unchanged unless it is null, blank (empty or whitespace only) or exactly
	 * "0", in which case it returns "". For example, "1024" stays "1024", " " and "0" become "",
	 * and "00" is kept.
	 */
	private String getNumericValue(String numericValue) {
		return (!StringUtils.isBlank(numericValue) && !numericValue.equals("0")) ? numericValue : "";
	}
}
