/*
 * Formats the audit entry for opening a single activity: the process and activity names come from
 * an ActivityDef built from the two ids, and the client browser details are copied unchanged.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class OpenActivityFormatter extends Formatter {

    public static Logger log = Logger.getLogger( OpenActivityFormatter.class );
    /**
     * The process id is read from the raw entry "processKey", not "processId".
     */
    private final String processIdKey = "processKey";
    private final String activityIdKey = "activityId";


    @Override
    public LinkedHashMap<String, String> format( HashMap<String, String> map ) {
        ActivityDef activityDef = null;
        try{
            String processId = map.get(processIdKey);
            String activityId = map.get(activityIdKey);

            // The display names are taken from this object's getters rather than from the
            // Formatter name helpers.
            activityDef = new ActivityDef(processId, activityId);

            // The user agent is read from the lower-case key "useragent", and none of these four
            // values is checked, so absent ones are stored as null.
            String userAgent = map.get("useragent");
            String browser = map.get("browser");
            String browserVersion = map.get("browserVersion");
            String operatingSystem = map.get("operatingSystem");

            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
            // The insertion order fixes the display order: names first, then system, browser,
            // version and user agent.
            formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
            formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
            formattedMap.put(AuditParamsNames.OPERATINGSYSTEM.toString(), operatingSystem);
            formattedMap.put(AuditParamsNames.BROWSER.toString(), browser);
            formattedMap.put(AuditParamsNames.BROWSERVERSION.toString(), browserVersion);
            formattedMap.put(AuditParamsNames.USERAGENT.toString(), userAgent);


            return formattedMap;
        }catch (Exception e) {
            // Any failure, including one while building ActivityDef, is logged, and an empty map
            // is returned.
            log.error(e.getMessage(), e);
            return new LinkedHashMap<>();
        }
    }
}
