/*
 * Formats a user-notification edit audit entry from one of two input shapes. When a "records"
 * parameter is present, it is parsed as a JSON object and only the process name and language are
 * taken from it. Otherwise the process id, language and three notification flags are read directly
 * from the map. Process names come from translateProcessName, which treats the default
 * configuration specially. Any parse or lookup error is logged and results in an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class EditUserNotificationsFormatter extends Formatter {

	public static Logger log = Logger.getLogger(EditUserNotificationsFormatter.class);

	private final String jsonKey = "records";
	private final String processDefIdKey = "processDefId";
	private final String langKey = "lang";
	private final String processEndKey = "processEnd";
	private final String activityEndKey = "activityEnd";
	private final String activityDeliverKey = "activityDeliver";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			I18Nxpdl xpdlI18N = new I18Nxpdl(LocaleContextHolder.getLocale());
			
			String json = map.get(jsonKey);
			if (json != null) {
				JsonObject record = getRecord(json);
				// getAsJsonPrimitive yields null for an absent member, so a record lacking
				// processDefId or lang fails here and ends in the catch block with an empty map.
				String processDefId = record.getAsJsonPrimitive(processDefIdKey).getAsString();
				String language = record.getAsJsonPrimitive(langKey).getAsString();				
				formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), translateProcessName(processDefId, xpdlI18N));
				formattedMap.put(AuditParamsNames.LANGUAGE.toString(), language);
			} else {
				// The flat form also carries processEnd, activityEnd and activityDeliver, which
				// are copied unchanged after the name and language.
				String processDefId = map.get(processDefIdKey);
				String language = map.get(langKey);
				String processEnd = map.get(processEndKey);
				String activityEnd = map.get(activityEndKey);
				String activityDeliver = map.get(activityDeliverKey);				
				formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), translateProcessName(processDefId, xpdlI18N));
				formattedMap.put(AuditParamsNames.LANGUAGE.toString(), language);
				formattedMap.put(AuditParamsNames.PROCESSEND.toString(), processEnd);
				formattedMap.put(AuditParamsNames.ACTIVITYEND.toString(), activityEnd);
				formattedMap.put(AuditParamsNames.ACTIVITYDELIVER.toString(), activityDeliver);
			}
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

	private JsonObject getRecord(String json) {
		JsonParser parser = new JsonParser();
		return parser.parse(json).getAsJsonObject();
	}
	
	/**
	 * Putting the literal first in the equals call tolerates a null id, which then goes to
	 * getProcessName. Only "default_configuration" is looked up as a message key through
	 * MessageHelper.
	 */
	private String translateProcessName(String processDefId, I18Nxpdl xpdlI18N){
		return "default_configuration".equals(processDefId) ? MessageHelper.getMessage(processDefId) : getProcessName(processDefId, xpdlI18N);
	}
	
}
