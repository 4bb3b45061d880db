/*
 * Records the process, the user or group, and the group flag, in that order. The process name
 * comes from a ProcessDef built from "procTypeId", a user id goes through
 * AuditTools.getUserRealName, and the flag goes to translateBooleanValue with the current locale.
 * Any exception is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Details of a removed process right: the process, the user (real name) or group, and the group flag.
 */
public class DeleteProcessProtectionFormatter extends Formatter {

	public static Logger log = Logger.getLogger(DeleteProcessProtectionFormatter.class);

	private final String userIdKey = "userId";
	private final String isGroupKey = "isGroup";
	private final String processDefIdKey = "procTypeId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			Locale locale = LocaleContextHolder.getLocale();
			String userId = map.get(userIdKey);
			// Missing or blank "isGroup" becomes "FALSE", making parseBoolean false so the id is
			// treated as a user; e.g. isGroup="TRUE" keeps userId unchanged as the group name.
			String isGroup = StringUtils.defaultIfBlank(map.get(isGroupKey), "FALSE");

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), new ProcessDef(map.get(processDefIdKey)).getProcessName());
			formattedMap.put(AuditParamsNames.USER_NAME.toString(),
					Boolean.parseBoolean(isGroup) ? userId : AuditTools.getUserRealName(userId));
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateBooleanValue(isGroup, locale));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
