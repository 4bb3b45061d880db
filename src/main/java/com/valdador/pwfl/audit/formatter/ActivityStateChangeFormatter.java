/*
 * Formats activity state-change audit parameters, adding each entry only when its source value is
 * present, so the result can range from empty to full. Process and activity arrive as "ProcessId"
 * and "ActivityId", capitalized unlike the other keys, and are expanded through ActivityDef into
 * names and ids. The remaining values are either copied or turned into localized text through
 * MessageHelper.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ActivityStateChangeFormatter extends Formatter {
    
    public static Logger log = Logger.getLogger(ActivityStateChangeFormatter.class);

    private final String processIdKey = "ProcessId";
    private final String activityIdKey = "ActivityId";
    private static String isGroupOperationKey = "is_group_operation";
    private static String operationSourceKey = "operation_source";
    private static String packageNameKey = "package_name";
    private static String amountKey = "amount";

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        try {
            LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
            String processId = map.get(processIdKey);
            String activityId = map.get(activityIdKey);
            // Both ids must be non-empty; if either is missing, no process or activity entry is
            // written.
            if (StringUtils.isNotEmpty(processId) && StringUtils.isNotEmpty(activityId)) {
                ActivityDef activityDef = new ActivityDef(processId, activityId);
                formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
                formattedMap.put(AuditParamsNames.PROCESS_ID.toString(), activityDef.getProcessId());
                formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
                formattedMap.put(AuditParamsNames.ACTIVITY_ID.toString(), activityDef.getActivityId());
            }
            String packageName = map.get(packageNameKey);
            // Only null is skipped, so an empty package name is still stored.
            if (packageName != null) {
                formattedMap.put(AuditParamsNames.PACKAGE_NAME.name(), packageName);
            }
            String operationSource = map.get(operationSourceKey);
            if (operationSource != null) {
                // There are three cases. An empty source maps to one fixed message key,
                // "administracja_pakiety" is used as its own key, and any other source is appended
                // after a fixed message and a space, so "inbox" yields that message followed by "
                // inbox".
                if (operationSource.isEmpty()) {
                    formattedMap.put(AuditParamsNames.OPERATION_SOURCE.name(), MessageHelper.getMessage("Wyszukiwanie"));
                } else if (operationSource.equals("administracja_pakiety")) {
                    formattedMap.put(AuditParamsNames.OPERATION_SOURCE.name(), MessageHelper.getMessage(operationSource));
                } else {
                    formattedMap.put(AuditParamsNames.OPERATION_SOURCE.name(), MessageHelper.getMessage("Widok") + " " + operationSource);
                }
            }
            String isGroupOperation = map.get(isGroupOperationKey);
            if (StringUtils.isNotBlank(isGroupOperation)) {
                // The flag's own value serves as the message key.
                formattedMap.put(AuditParamsNames.IS_GROUP_OPERATION.name(), MessageHelper.getMessage(isGroupOperation));
            }
            String amount = map.get(amountKey);
            // Stored verbatim; blank amounts are omitted.
            if (StringUtils.isNotBlank(amount)) {
                formattedMap.put(AuditParamsNames.AMOUNT.name(), amount);
            }
            return formattedMap;
        } catch (Exception e) {
            // Any exception discards the entries added so far and returns an empty map.
            log.error(e.getMessage(), e);
            return new LinkedHashMap();
        }
    }

}
