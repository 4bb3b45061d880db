/*
 * Builds the display map for an audit entry that grants or changes a user's or group's rights on a
 * document class. format pulls the raw strings out of paramsMap and resolves the user to a real
 * name through AuditTools and the class id to its name. It converts the flags, right level and
 * detach setting with translation helpers inherited from Formatter, using the current locale. The
 * logical connection is copied through untranslated. Any exception, such as a non-numeric class
 * id, is logged and produces an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertDocClassProtectionFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(UpsertDocClassProtectionFormatter.class);
	
	/**
	 * userIdKey reads the "userName" parameter, and its value is handed to
	 * AuditTools.getUserRealName as the user id.
	 */
	private final String userIdKey = "userName";
	private final String isGroupKey = "isGroup";
	private final String documentClassIdKey = "docclassId";
	private final String rightLevelKey = "rightLevel";
	private final String printingRightKey = "printingRight";
	private final String conditionsLogicalConnectionKey = "conditionsLogicalConnection";
	private final String addDocumentInArchiveKey = "addDocumentInArchive";
	private final String addDocumentInProcessKey = "addDocumentInProcess";
	private final String documentDetachKey = "documentDetach";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			String userId = paramsMap.get(userIdKey);
			String isGroup = paramsMap.get(isGroupKey);
			String documentClassId = paramsMap.get(documentClassIdKey);
			String rightLevel = paramsMap.get(rightLevelKey);
			String addDocumentInArchive = paramsMap.get(addDocumentInArchiveKey);
			String addDocumentInProcess = paramsMap.get(addDocumentInProcessKey);
			String documentDetach = paramsMap.get(documentDetachKey);
			String printingRight = paramsMap.get(printingRightKey);
			String conditionsLogicalConnection = paramsMap.get(conditionsLogicalConnectionKey);
			Locale locale = LocaleContextHolder.getLocale();
			
			// Entries appear in the order they are put, so USER_NAME comes first in any non-empty
			// result.
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));		
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateBooleanValue(isGroup, locale));
			
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
			// When the class is found, its name is stored under DOC_CLASS_NAME. Otherwise the raw
			// id is kept under DOC_CLASS_ID, so the map carries exactly one of the two keys.
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
			}
			
			formattedMap.put(AuditParamsNames.RIGHT_LEVEL.toString(), translateRightLevel(rightLevel, locale));	
			
			formattedMap.put(AuditParamsNames.ADD_DOCUMENT_IN_ARCHIVE.toString(), translateBooleanValue(addDocumentInArchive, locale));
			formattedMap.put(AuditParamsNames.ADD_DOCUMENT_IN_PROCESS.toString(), translateBooleanValue(addDocumentInProcess, locale));	
			formattedMap.put(AuditParamsNames.PRINT_DOCUMENT.toString(), translateBooleanValue(printingRight, locale));
			formattedMap.put(AuditParamsNames.LOGICALCONNECTION.toString(), conditionsLogicalConnection);
			formattedMap.put(AuditParamsNames.DOCUMENT_DETACH.toString(), translateDocumentDetachProtectionType(documentDetach, locale));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
