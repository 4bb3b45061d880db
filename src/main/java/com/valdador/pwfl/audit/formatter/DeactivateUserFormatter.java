/*
 * Copies nine deactivation parameters into an ordered map under AuditParamsNames labels: the
 * deactivated username, the users for delegation, notification, view, report and other activities,
 * the two skip flags, and the process assignment. Nothing is looked up or translated. A missing
 * key becomes a null value rather than an error, which is why this method needs no try/catch.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class DeactivateUserFormatter extends Formatter {

    public static Logger log = Logger.getLogger(DeactivateUserFormatter.class);

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {

        String deactivatedUsername = map.get("deactivatedUsername");
        String delegationUser = map.get("delegationUser");
        String notificationUser = map.get("notificationUser");
        String viewUser = map.get("viewUser");
        String reportUser = map.get("reportUser");
        // The input key is read exactly as otherAcitivitiesUser, so any producer of this map has
        // to use that spelling for the value to reach OTHER_ACTIVITIES_USER.
        String otherActivitiesUser = map.get("otherAcitivitiesUser");
        String skipSubstitutions = map.get("skipSubstitutions");
        String skipNotifications = map.get("skipNotifications");
        String processAssignment = map.get("processAssignment");

        // The order of the puts below is the order in which the entries appear in the audit
        // output.
        LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

        formattedMap.put(AuditParamsNames.DEACTIVATED_USERNAME.toString(), deactivatedUsername);
        formattedMap.put(AuditParamsNames.DELEGATION_USER.toString(), delegationUser);
        formattedMap.put(AuditParamsNames.NOTIFICATION_USER.toString(), notificationUser);
        formattedMap.put(AuditParamsNames.VIEW_USER.toString(), viewUser);
        formattedMap.put(AuditParamsNames.REPORT_USER.toString(), reportUser);
        formattedMap.put(AuditParamsNames.OTHER_ACTIVITIES_USER.toString(), otherActivitiesUser);
        formattedMap.put(AuditParamsNames.DEACTIVATION_SKIP_SUBSTITUTIONS.toString(), skipSubstitutions);
        formattedMap.put(AuditParamsNames.DEACTIVATION_SKIP_NOTIFICATIONS.toString(), skipNotifications);
        formattedMap.put(AuditParamsNames.PROCESS_ASSIGNMENT.toString(), processAssignment);

        return formattedMap;
    }
}
