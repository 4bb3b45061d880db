/*
 * Builds the audit entry for a new association between two document classes. The base class,
 * associated class, displayed indexes and separator are copied unchanged under AuditParamsNames
 * keys, and only the associated index list is rewritten into arrow pairs. The entries are put into
 * a LinkedHashMap, so their put order is the output order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDocumentClassAssociationFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(AddDocumentClassAssociationFormatter.class);
	private static final String baseClassKey = "baseClass";
	private static final String associatedClassKey = "associatedClass";
	private static final String associatedIndexesKey = "associatedIndexes";
	private static final String displayedIndexesKey = "displayedIndexes";
	private static final String separatorKey = "separator";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {

		// Any failure gives an empty map.
		try {
			String baseClass = map.get(baseClassKey);
			String associatedClass = map.get(associatedClassKey);
			String associatedIndexes = map.get(associatedIndexesKey);
			String displayedIndexes = map.get(displayedIndexesKey);
			String separator = map.get(separatorKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

			formattedMap.put(AuditParamsNames.BASE_CLASS.toString(), baseClass);
			formattedMap.put(AuditParamsNames.ASSOCIATED_CLASS.toString(), associatedClass);
			// This is the only value that is reshaped. For example, "id,ref;date,created" becomes
			// "id -> ref; date -> created".
			formattedMap.put(AuditParamsNames.ASSOCIATED_INDEXES.toString(), getAssociatedIndexes(associatedIndexes));
			formattedMap.put(AuditParamsNames.DISPLAYED_INDEXES.toString(), displayedIndexes);
			formattedMap.put(AuditParamsNames.SEPARATOR.toString(), separator);

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	/**
	 * Turns "a,b;c,d" into "a -> b; c -> d". A null input counts as empty; an empty segment or a
	 * pair without a comma is kept as it is. Text after a second comma in a pair is dropped.
	 */
	private String getAssociatedIndexes(String indexes) {
		// Splitting an empty string gives one empty segment, so a null or empty input yields ""
		// rather than null. Trailing empty segments, as in "a,b;", are dropped by split.
		return Arrays.stream(StringUtils.defaultString(indexes).split(";"))
				.map(this::getIndexesPair)
				.collect(Collectors.joining("; "));
	}

	private String getIndexesPair(String joinedIndexes) {
		String[] indexes = joinedIndexes.split(",");
		// String.split drops trailing empty strings, so "a," splits to ["a"] and is returned
		// unchanged as "a,".
		return indexes.length > 1 ? indexes[0] + " -> " + indexes[1] : joinedIndexes;
	}

}
