/*
 * Turns the raw parameters of an audit entry about creating or changing a document class index
 * into an ordered map of display values. format reads the ids and texts from paramsMap and looks
 * up the document class through the service factory. Names, descriptions and the type go through
 * helpers inherited from Formatter. The type may arrive as an "old;new" pair, and its second part
 * decides whether list values and the pattern are added. Any exception is logged and yields an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertDocClassIndexFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(UpsertDocClassIndexFormatter.class);
	
	/**
	 * Keys under which the caller stores each raw value in paramsMap. listType and stringType are
	 * compared with the index type without regard to case.
	 */
	private final String docclassIdKey = "docclassId";
	private final String nameKey = "indexName"; 
	private final String descriptionKey = "indexDescription";
	private final String typeKey = "indexType";
	private final String valuesKey = "indexValue";
	private final String listType = "list";
	private final String stringType = "string";
	private final String regexKey = "indexPattern";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		
		try {
			String docclassId = paramsMap.get(docclassIdKey); 
			String name = paramsMap.get(nameKey); 
			String description = paramsMap.get(descriptionKey);
			String type = paramsMap.get(typeKey);
			Locale locale = LocaleContextHolder.getLocale();
			
			// A LinkedHashMap keeps insertion order, so the order of the put calls below is the
			// order of the entries in the result.
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			
			// Long.valueOf throws NumberFormatException on a null or non-numeric id, which sends
			// control to the catch and returns an empty map.
			DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), getCustomName(documentClass.getName()));
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
			}		
			
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_NAME.toString(), getCustomName(name));
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_DESCR.toString(), getCustomName(description));
			
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_TYPE.toString(), translateIndexType(type, locale));
			String changedType = type;
			// For "string;list" the second part "list" is used. A value without a semicolon is
			// compared whole.
			if (type != null && type.split(";").length > 1) {
				String[] types = type.split(";");
				changedType = types[1];
			}
			if (StringUtils.equalsIgnoreCase(changedType, listType)) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_VALUES.toString(), paramsMap.get(valuesKey));
			}
			if (StringUtils.equalsIgnoreCase(changedType, listType) || StringUtils.equalsIgnoreCase(changedType, stringType)) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_REGEX.toString(), paramsMap.get(regexKey));
			}			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
