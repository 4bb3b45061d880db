/*
 * Formats a calendar share audit event into the same PROTECTION_ID, PROTECTION_NAME and
 * PROTECTION_IS_GROUP labels used for view protections, plus the calendar owner. Only the group
 * flag is translated, using the current locale, and an exception yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class CalendarShareFormatter extends Formatter{

	private static final Logger log = LoggerFactory.getLogger(CalendarShareFormatter.class);
	
	private final String shareIdKey = "shareId";
	private final String ownerIdKey = "ownerId";
	private final String shareUserIdKey = "shareUserId";
	private final String isGroupKey = "isGroup";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			result.put(AuditParamsNames.PROTECTION_ID.toString(), params.get(this.shareIdKey));
			result.put(AuditParamsNames.CALENDAR_OWNER.toString(), params.get(this.ownerIdKey));
			// The shared user or group id is stored under the PROTECTION_NAME label without
			// resolving it to a name.
			result.put(AuditParamsNames.PROTECTION_NAME.toString(), params.get(this.shareUserIdKey));
			// A missing isGroup value reaches translateBooleanValue as null.
			result.put(AuditParamsNames.PROTECTION_IS_GROUP.toString(), translateBooleanValue(params.get(this.isGroupKey), LocaleContextHolder.getLocale()));
			
			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return new LinkedHashMap<>();
	}
}
