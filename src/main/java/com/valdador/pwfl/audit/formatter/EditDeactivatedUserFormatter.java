/*
 * Copies four deactivation settings of a user-edit audit entry into an ordered display map without
 * any translation: the deactivated user name, the skip-substitutions flag, the skip-notifications
 * flag and the process assignment.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class EditDeactivatedUserFormatter extends Formatter{
	
	public static Logger log = Logger.getLogger(EditDeactivatedUserFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		// Unlike the other formatters here, there is no try/catch. An exception, such as one from
		// a null map, reaches the caller instead of becoming an empty map.
		String deactivatedUsername = map.get("deactivatedUsername");
		String skipSubstitutions = map.get("skipSubstitutions");
		String skipNotifications = map.get("skipNotifications");
		String processAssignment = map.get("processAssignment");
		
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		
		formattedMap.put(AuditParamsNames.DEACTIVATED_USERNAME.toString(), deactivatedUsername);
		formattedMap.put(AuditParamsNames.DEACTIVATION_SKIP_SUBSTITUTIONS.toString(), skipSubstitutions);
		formattedMap.put(AuditParamsNames.DEACTIVATION_SKIP_NOTIFICATIONS.toString(), skipNotifications);
		formattedMap.put(AuditParamsNames.PROCESS_ASSIGNMENT.toString(), processAssignment);
		
		return formattedMap;
	}

}
