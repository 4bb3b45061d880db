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

/**
 * Details of deleting all documents that a search found (DeleteSearchedDocuments.do): the document class (form line
 * 0), the ids of the deleted files (at most about 50) and the search criteria that the action adds to the audit.
 */
public class DeleteSearchedDocumentsFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteSearchedDocumentsFormatter.class);

	/**
	 * Compared case-insensitively with lines[0].varName, so "docclassid" matches as well.
	 */
	private final String docClassIdLineName = "DocClassId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			// Read once because both flag translations below need it.
			Locale locale = LocaleContextHolder.getLocale();
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			if (docClassIdLineName.equalsIgnoreCase(map.get("lines[0].varName"))) {
				String docclassId = map.get("lines[0].varValue");
				// Long.valueOf throws on a null or non-numeric value; the catch then discards
				// every detail, not just the class.
				DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
				if (documentClass != null) {
					formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
				} else {
					formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
				}
			}
			// A LinkedHashMap keeps insertion order, so the display order of the details is the
			// order of these put calls.
			formattedMap.put(AuditParamsNames.DELETED_FILES_ID.toString(), value(map, "ids"));
			formattedMap.put(AuditParamsNames.DATE_START.toString(), value(map, "dateStart"));
			formattedMap.put(AuditParamsNames.DATE_FINISH.toString(), value(map, "dateFinish"));
			formattedMap.put(AuditParamsNames.AUTHOR.toString(), value(map, "author"));
			formattedMap.put(AuditParamsNames.VERSION_FROM.toString(), value(map, "versionFrom"));
			formattedMap.put(AuditParamsNames.VERSION_TO.toString(), value(map, "versionTo"));
			formattedMap.put(AuditParamsNames.DOCUMENT_STATE.toString(), value(map, "documentState"));
			formattedMap.put(AuditParamsNames.CHECKOUT_DATE_FROM.toString(), value(map, "checkoutDateFrom"));
			formattedMap.put(AuditParamsNames.CHECKOUT_DATE_TO.toString(), value(map, "checkoutDateTo"));
			formattedMap.put(AuditParamsNames.CHECKOUT_USER.toString(), value(map, "checkOutUser"));
			formattedMap.put(AuditParamsNames.COMMENT.toString(), value(map, "comment"));
			formattedMap.put(AuditParamsNames.SHOW_FILE_NAME.toString(), translateBooleanValue(map.get("showOrgFileName"), locale));
			formattedMap.put(AuditParamsNames.SHOW_ALL_VERSION.toString(), translateBooleanValue(map.get("showAllVersions"), locale));
			formattedMap.put(AuditParamsNames.INDEXES.toString(), value(map, "indexes"));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	// the action writes missing criteria as "null"
	private String value(HashMap<String, String> map, String key) {
		return ensureTextValueNotNull(map.get(key));
	}
}
