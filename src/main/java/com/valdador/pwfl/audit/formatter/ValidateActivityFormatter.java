/*
 * Formats an activity validation audit entry: an ActivityDef built from the process and activity
 * ids supplies both display names, the check-form flag becomes a translated label, and the action
 * name is copied unchanged. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateActivityFormatter extends Formatter{
	
	private static final Logger log = LoggerFactory.getLogger(ValidateActivityFormatter.class);
	
	private final String processIdKey = "processId";
	private final String activityIdKey = "activityId";
	private final String checkFormKey = "checkForm";
	private final String actionNameKey = "actionName";

	@SuppressWarnings("deprecation")
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String processId = map.get(processIdKey);
			String activityId = map.get(activityIdKey);
			String checkForm = map.get(checkFormKey);
			String actionName = map.get(actionNameKey);
			
			// w celu domyślnego ustawienia FALSE, jeżeli brak odpowiedniego parametru
			if(StringUtils.isBlank(checkForm)) {
				// The default also keeps the toUpperCase call below from failing on a null flag.
				checkForm = "FALSE";
			}
			
			ActivityDef activityDef = new ActivityDef(processId, activityId);
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			// The key is AUDIT_PARAM_VALUE_ plus the upper-cased flag, so "true" gives
			// AUDIT_PARAM_VALUE_TRUE and a missing flag gives AUDIT_PARAM_VALUE_FALSE; unlike the
			// notification formatter, no locale is passed.
			formattedMap.put(AuditParamsNames.CHECK_FORM.toString(), MessageHelper.getMessage(
					"AUDIT_PARAM_VALUE_".concat(checkForm.toUpperCase())));
			formattedMap.put(AuditParamsNames.ACTIONNAME.toString(), actionName);
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
