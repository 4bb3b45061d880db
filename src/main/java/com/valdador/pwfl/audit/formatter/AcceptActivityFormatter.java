/*
 * Turns the raw parameters of an accept-activity audit into display entries, in this insertion
 * order: process and activity names resolved through ActivityDef, a localized check-form flag, and
 * the action name.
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

public class AcceptActivityFormatter extends Formatter {
    
    private static final Logger log = LoggerFactory.getLogger(AcceptActivityFormatter.class);

    private final String processIdKey = "processId";
    private final String activityIdKey = "activityId";
    private final String checkFormKey = "checkForm";
    private final String actionNameKey = "actionName";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String processId = map.get(processIdKey);
            String activityId = map.get(activityIdKey);
            String checkForm = map.get(checkFormKey);
            String actionName = map.get(actionNameKey);
            // A missing or blank flag becomes FALSE, so the message key below is always built from
            // a non-null value.
            if (StringUtils.isBlank(checkForm)) {
                checkForm = "FALSE";
            }
            ActivityDef activityDef = new ActivityDef(processId, activityId);
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
            formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
            // The flag is upper-cased into a message key, so "true" looks up
            // "AUDIT_PARAM_VALUE_TRUE"; the action name is stored unchanged.
            formattedMap.put(AuditParamsNames.CHECK_FORM.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(checkForm.toUpperCase())));
            formattedMap.put(AuditParamsNames.ACTIONNAME.toString(), actionName);
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap();
        }
    }

}
