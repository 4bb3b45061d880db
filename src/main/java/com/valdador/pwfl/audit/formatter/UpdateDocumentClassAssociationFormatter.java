/*
 * Formats the parameters of a change to an association between two document classes into an
 * ordered display map. format copies the base class, both displayed index lists and the separator
 * unchanged. It renders the associated class with getDocumentClassName, and both the new and old
 * associated index lists with getAssociatedIndexes and getIndexesPair. Any exception is logged and
 * yields an empty map.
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

public class UpdateDocumentClassAssociationFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(UpdateDocumentClassAssociationFormatter.class);
	private static final String baseClassKey = "baseClass";
	private static final String associatedClassKey = "associatedClass";
	private static final String associatedIndexesKey = "associatedIndexes";
	private static final String oldAssociatedIndexesKey = "oldAssociatedIndexes";
	private static final String displayedIndexesKey = "displayedIndexes";
	private static final String oldDisplayedIndexesKey = "oldDisplayedIndexes";
	private static final String separatorKey = "separator";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> oldParameters) {
		try {
			String baseClass = oldParameters.get(baseClassKey);
			String associatedClass = oldParameters.get(associatedClassKey);
			String associatedIndexes = oldParameters.get(associatedIndexesKey);
			String oldAssociatedIndexes = oldParameters.get(oldAssociatedIndexesKey);
			String displayedIndexes = oldParameters.get(displayedIndexesKey);
			String oldDisplayedIndexes = oldParameters.get(oldDisplayedIndexesKey);
			String separator = oldParameters.get(separatorKey);
			
			LinkedHashMap<String, String> translatedParameters = new LinkedHashMap<>();
			translatedParameters.put(AuditParamsNames.BASE_CLASS.toString(), baseClass);
			// The associated class is formatted, but the base class is passed through as received.
			translatedParameters.put(AuditParamsNames.ASSOCIATED_CLASS.toString(), getDocumentClassName(associatedClass));
			// A missing index string counts as empty, and an empty one stays empty.
			translatedParameters.put(AuditParamsNames.NEW_ASSOCIATED_INDEXES.toString(), getAssociatedIndexes(associatedIndexes));
			translatedParameters.put(AuditParamsNames.OLD_ASSOCIATED_INDEXES.toString(), getAssociatedIndexes(oldAssociatedIndexes));
			translatedParameters.put(AuditParamsNames.NEW_DISPLAYED_INDEXES.toString(), displayedIndexes);
			translatedParameters.put(AuditParamsNames.OLD_DISPLAYED_INDEXES.toString(), oldDisplayedIndexes);
			translatedParameters.put(AuditParamsNames.SEPARATOR.toString(), separator);
			
			return translatedParameters;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
	
	private String getDocumentClassName(String documentClass) {
		// Example: "X;Y" becomes "X > Y". split without a limit drops trailing empty parts, so
		// "X;" gives one element and is returned unchanged as "X;".
		if (StringUtils.isNotBlank(documentClass) && documentClass.split(";").length > 1) {
			String[] documentClasses = documentClass.split(";");
			return documentClasses[0] + " > " + documentClasses[1];
		}
		return documentClass;
	}
	
	// pairs are separated by ";", the two indexes of a pair by ","
	private String getAssociatedIndexes (String indexes) {
		// Example: "a,b;c,d" becomes "a -> b; c -> d". Each ";" part is rendered by getIndexesPair
		// and rejoined with "; ".
		return Arrays.stream(StringUtils.defaultString(indexes).split(";"))
				.map(this::getIndexesPair)
				.collect(Collectors.joining("; "));
	}

	private String getIndexesPair(String joinedIndexes) {
		// A pair without ",", including the empty string, leaves only one element and is kept as it is.
		String[] indexes = joinedIndexes.split(",");
		// Only the first two parts are used, so "a,b,c" becomes "a -> b".
		return indexes.length > 1 ? indexes[0] + " -> " + indexes[1] : joinedIndexes;
	}
	

}
