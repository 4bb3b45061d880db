/*
 * Formats the parameters of a bulk task accept. The first process/activity pair identifies the
 * step, while the button name, the accepted-task count and a localized accept-from-all-pages flag
 * are added as given. Messages use the locale that Spring's LocaleContextHolder holds for the
 * current thread.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AcceptManyActivitiesFormatter extends Formatter {

    public static Logger log = Logger.getLogger(AcceptManyActivitiesFormatter.class);

    private final String processActivityPairKey = "processActivityIds";
    private final String buttonNameKey = "acceptButtonActionName";
    private final String isAcceptFromAllPagesKey = "acceptFromAllPages";
    private final String numberOfAcceptedTasksKey = "numberOfAcceptedTasks";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            String processActivityPair = map.get(processActivityPairKey);
            // Only the first two pieces are used, so "p1;a1;p2;a2" gives ActivityDef(p1, a1). A
            // missing key, or a value without ";", throws, and the catch returns an empty map.
            String[] processActivityPairTable = processActivityPair.split(";");
            ActivityDef activityDef = new ActivityDef(processActivityPairTable[0], processActivityPairTable[1]);
            String isAcceptFromAllPages = validateBooleanParam(map.get(isAcceptFromAllPagesKey));
            Locale locale = LocaleContextHolder.getLocale();
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
            // This entry takes the process definition id from ActivityDef.
            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessDefId());
            formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
            formattedMap.put(AuditParamsNames.BUTTON_NAME.toString(), map.get(buttonNameKey));
            formattedMap.put(AuditParamsNames.NUMBER_OF_ACCEPTED_TASKS.toString(), map.get(numberOfAcceptedTasksKey));
            // The flag is upper-cased into the key, so "true" becomes "AUDIT_PARAM_VALUE_TRUE".
            formattedMap.put(AuditParamsNames.ACCEPT_FROM_ALL_PAGES.toString(), MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(isAcceptFromAllPages.toUpperCase()), locale));
            return formattedMap;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new LinkedHashMap();
        }
    }

    /**
     * Only blank input is replaced, by FALSE; any other text passes through unchanged, so "yes"
     * would look up "AUDIT_PARAM_VALUE_YES".
     */
    private String validateBooleanParam(String param) {
        if (StringUtils.isBlank(param)) {
            return "FALSE";
        }
        return param;
    }
}
