/*
 * Records who lost a document class right and on which class: user or group, the group flag via
 * translateBooleanValue with the current locale, then the class name, or its id when the class
 * lookup returns null. A user id goes through AuditTools.getUserRealName; a group name is kept as
 * given. Any exception yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Details of a removed document class right: the user (real name) or group, the group flag and the class. The
 * user comes as "userId" from the API and as "userName" from the Struts page.
 */
public class DeleteDocClassProtectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteDocClassProtectionFormatter.class);

	private final String userIdKey = "userId";
	private final String userNameKey = "userName";
	private final String isGroupKey = "isGroup";
	private final String documentClassIdKey = "docclassId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			Locale locale = LocaleContextHolder.getLocale();
			// containsKey picks the source: when "userId" is present it is used even if its value
			// is null, and "userName" is read only when that key is absent.
			String userId = paramsMap.containsKey(userIdKey) ? paramsMap.get(userIdKey) : paramsMap.get(userNameKey);
			String isGroup = StringUtils.defaultIfBlank(paramsMap.get(isGroupKey), "FALSE");
			String documentClassId = paramsMap.get(documentClassIdKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.USER_NAME.toString(),
					Boolean.parseBoolean(isGroup) ? userId : AuditTools.getUserRealName(userId));
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateBooleanValue(isGroup, locale));
			// A missing or non-numeric class id makes Long.valueOf throw after the user entries
			// were built, and the catch discards them all.
			DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(documentClassId));
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), documentClass.getName());
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
