/*
 * Formats the parameters of an audit entry about creating or changing a document view into an
 * ordered, readable map. format reads twelve raw values and fills a default for the descending
 * flag. It resolves process and activity names through an I18Nxpdl built for the current locale,
 * the user name through AuditTools, and the document class name through the document class
 * service. Several values may hold an "old;new" pair split by a semicolon, and the private helpers
 * render both sides as "old > new". Blank sides become a generic localized message. The Office 365
 * flag is added only when that experimental feature is enabled.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertDocumentViewFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(UpsertDocumentViewFormatter.class);
	
	private final String idKey = "documentViewId";
	private final String processDefIdKey = "proc_def_id";
	private final String nameKey = "document_view_name"; 
	private final String descriptionKey = "document_view_desc";
	private final String userIdKey = "user_id";
	private final String activityDefIdKey = "task_def_id";
	private final String documentClassIdKey = "doc_class_id";
	private final String showOnKey = "showOn";
	private final String isDescendingKey = "is_descending";
	private final String amountKey = "amount";
	private final String regexKey = "regex";
	private final String displayByOffice365Key = "displayByOffice365";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		
		try {
			String id = paramsMap.get(idKey); 
			String processDefId = paramsMap.get(processDefIdKey);
			String name = paramsMap.get(nameKey);
			String description = paramsMap.get(descriptionKey);
			String activityDefId = paramsMap.get(activityDefIdKey);			
			String userId = paramsMap.get(userIdKey);
			String documentClassId = paramsMap.get(documentClassIdKey);
			String showOn = paramsMap.get(showOnKey);
			String isDescending = paramsMap.get(isDescendingKey);
			String amount = paramsMap.get(amountKey);
			String regex = paramsMap.get(regexKey);
			String showByOffice365 = paramsMap.get(displayByOffice365Key);
			
			// A missing descending flag is treated as "OFF", so translateBooleanValue receives a
			// non-blank value.
			if (StringUtils.isBlank(isDescending)) {
				isDescending = "OFF";
			}
			
			Locale locale = LocaleContextHolder.getLocale();
			// One I18Nxpdl for the current locale is shared by the process and activity name
			// lookups below.
			I18Nxpdl xpdl = new I18Nxpdl(locale);
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			
			formattedMap.put(AuditParamsNames.DOCUMENT_VIEW_ID.toString(), id);
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), getTranslatedProcessName(processDefId, xpdl));
			formattedMap.put(AuditParamsNames.DOCUMENT_VIEW_NAME.toString(), name);
			formattedMap.put(AuditParamsNames.DOCUMENT_VIEW_DESCR.toString(), description);
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), getTranslatedActivityName(processDefId, activityDefId, xpdl));		
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), getDocumentClassName(documentClassId));
			formattedMap.put(AuditParamsNames.SHOW_ON.toString(), getShowOnName(showOn));
			formattedMap.put(AuditParamsNames.IS_DESCENDING.toString(), translateBooleanValue(isDescending, LocaleContextHolder.getLocale()));	
			formattedMap.put(AuditParamsNames.AMOUNT.toString(), amount);
			formattedMap.put(AuditParamsNames.REGEX.toString(), regex);
			
			// The display-by-Office-365 entry is added only when the OFFICE_365_PREVIEW feature is
			// active, so it is absent from the map otherwise.
			Experimental experimental = SpringContext.getBean(Experimental.class);
			if(experimental.hasFeature(ExperimentalFeature.OFFICE_365_PREVIEW)) formattedMap.put(AuditParamsNames.DISPLAY_BY_OFFICE_365.toString(), translateBooleanValue(showByOffice365, LocaleContextHolder.getLocale()));
					
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
	
	/**
	 * The split uses limit -1 so that trailing empty parts are kept. "p1;" gives ["p1", ""],
	 * rendered as the name of p1, then " > ", then the generic message for the blank side. Parts
	 * after the second are ignored.
	 */
	private String getTranslatedProcessName(String processDefId, I18Nxpdl xpdl) {
		String name = "";
		if (processDefId != null && processDefId.split(";", -1).length > 1) {
			String[] processDefIds = processDefId.split(";", -1);
			name += getProcessNameValue(processDefIds[0], xpdl) + " > "
					+ getProcessNameValue(processDefIds[1], xpdl);
		} else {
			name = getProcessNameValue(processDefId, xpdl);
		}
		return name;
	}
	
	private String getProcessNameValue(String processDefId, I18Nxpdl xpdl) {
		String name;
		// Besides blank input, the literal text "null" also selects the "Kazde" message instead of
		// a process lookup.
		if (StringUtils.isBlank(processDefId) || processDefId.equals("null")) {
			Locale locale = LocaleContextHolder.getLocale();
			name = MessageHelper.getMessage("Kazde", locale);
		} else {
			name = getProcessName(processDefId, xpdl);
		}
		return name;
	}
	
	/**
	 * Each activity side is paired with the matching process side. For process "A;B" and activity
	 * "x;y", it renders activity x of A, then " > ", then activity y of B. A single activity is
	 * looked up in the new process, which equals processDefId when that has no semicolon.
	 */
	private String getTranslatedActivityName(String processDefId, String activityDefId, I18Nxpdl xpdl) {
		String name = "";
		String oldProcessDefId = processDefId;
		String newProcessDefId = processDefId;
		if (processDefId != null && processDefId.split(";", -1).length > 1) {
			String[] processDefIds = processDefId.split(";", -1);
			oldProcessDefId = processDefIds[0];
			newProcessDefId = processDefIds[1];
		}
		if (activityDefId != null && activityDefId.split(";", -1).length > 1) {
			String[] activities = activityDefId.split(";", -1);
			name += getActivityNameValue(oldProcessDefId, activities[0], xpdl) + " > "
					+ getActivityNameValue(newProcessDefId, activities[1], xpdl);
		} else {
			name = getActivityNameValue(newProcessDefId, activityDefId, xpdl);
		}		
		return name;
	}
	
	private String getActivityNameValue(String processDefId, String activityDefId, I18Nxpdl xpdl) {
		String name;
		if (StringUtils.isBlank(activityDefId)) {
			Locale locale = LocaleContextHolder.getLocale();
			name = MessageHelper.getMessage("Kazde", locale);
		} else {
			name = getActivityName(processDefId, activityDefId, xpdl);			
		}
		return name;
	}
	
	/**
	 * Each showOn side is itself used as a message key, so "a;b" renders the messages for a and b
	 * joined by " > ".
	 */
	private String getShowOnName(String showOn) {
		String name = "";
		if (showOn != null && showOn.split(";", -1).length > 1) {
			String[] showOns = showOn.split(";", -1);
			name += MessageHelper.getMessage(showOns[0]) + " > "
					+ MessageHelper.getMessage(showOns[1]);
		} else {
			name = MessageHelper.getMessage(showOn);
		}
		return name;
	}
	
	private String getDocumentClassName(String documentClassId) {
		String name = "";
		// A semicolon splits the value into old and new class ids. A null id takes the else branch
		// to getDocumentClassNameValue, which treats it as blank.
		if (StringUtils.isNotBlank(documentClassId) && documentClassId.split(";", -1).length > 1) {
			String[] documentClassIds = documentClassId.split(";", -1);
			name += getDocumentClassNameValue(documentClassIds[0]) + " > "
					+ getDocumentClassNameValue(documentClassIds[1]);
		} else {
			name = getDocumentClassNameValue(documentClassId);
		}
		return name;
	}
	
	private String getDocumentClassNameValue(String documentClassId) {
		String name;
		if (StringUtils.isBlank(documentClassId)) {
			Locale locale = LocaleContextHolder.getLocale();
			name = MessageHelper.getMessage("Kazda", locale);
		} else {
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			// A non-numeric side makes Long.valueOf throw, which aborts the whole format call and
			// yields an empty map.
			DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
			if (documentClass != null) {
				name = documentClass.getName();
			} else {
				// An unknown class falls back to showing its id.
				name = documentClassId;
			}
		}
		return name;
	}

}
