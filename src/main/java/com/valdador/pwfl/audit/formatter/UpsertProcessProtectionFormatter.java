/*
 * Formats the parameters of a process permission create or update audit entry: the process name,
 * the permission holder, a group flag and seven permission flags. The holder id is kept as given
 * for a group and resolved to a real name through AuditTools for a user. Each flag goes through
 * the inherited translateBooleanValue with the current locale. Any exception is logged and yields
 * an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertProcessProtectionFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(UpsertProcessProtectionFormatter.class);

	private final String userIdKey = "userName";
	private final String isGroupKey = "isGroup";
	private final String processDefIdKey = "procTypeId";
	private final String viewProcessKey = "viewProcess";
	private final String createProcessKey = "createProcess";
	private final String deleteProcessKey = "deleteProcess";
	private final String statsProcessKey = "statsProcess";
	private final String historyProcessKey = "historyProcess";
	private final String historyCommentsProcessKey = "historyCommentsProcess";
	private final String processDashboardAccessProcessKey = "processDashboardAccessProcess";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			Locale locale = LocaleContextHolder.getLocale();

			String userId = map.get(userIdKey);
			String isGroup = map.get(isGroupKey);
			String processDefId = map.get(processDefIdKey);
			String viewProcess = map.get(viewProcessKey);
			String createProcess = map.get(createProcessKey);
			String deleteProcess = map.get(deleteProcessKey);
			String statsProcess = map.get(statsProcessKey);
			String historyProcess = map.get(historyProcessKey);
			String historyCommentsProcess = map.get(historyCommentsProcessKey);
			String processDashboardAccessProcess = map.get(processDashboardAccessProcessKey);

			// w celu domyślnego ustawienia FALSE, jeżeli brak odpowiedniego
			// parametru
			if (StringUtils.isBlank(isGroup)) {
				// parseBoolean already treats a missing flag as false, so the default mainly
				// matters for the IS_GROUP entry, which is then given FALSE instead of null or
				// blank.
				isGroup = "FALSE";
			}

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(),
					this.getProcessName(processDefId));
			// parseBoolean is true only for "true" in any case; values such as "1" or "yes" send
			// the id through the user real-name lookup.
			if (Boolean.parseBoolean(isGroup)) {
				formattedMap.put(AuditParamsNames.USER_NAME.toString(), userId);
			} else {
				formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			}

			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateBooleanValue(isGroup, locale));
			formattedMap.put(AuditParamsNames.VIEW_PROCESS.toString(), translateBooleanValue(viewProcess, locale));
			formattedMap.put(AuditParamsNames.CREATE_PROCESS.toString(), translateBooleanValue(createProcess, locale));
			formattedMap.put(AuditParamsNames.DELETE_PROCESS.toString(), translateBooleanValue(deleteProcess, locale));
			formattedMap.put(AuditParamsNames.PROCESS_STATS.toString(), translateBooleanValue(statsProcess, locale));
			formattedMap.put(AuditParamsNames.ALL_PROCESSES_HISTORY.toString(),
					translateBooleanValue(historyProcess, locale));
			formattedMap.put(AuditParamsNames.HISTORY_COMMENTS.toString(),
					translateBooleanValue(historyCommentsProcess, locale));
			formattedMap.put(AuditParamsNames.PROCESS_DASHBOARD_ACCESS.toString(),
					translateBooleanValue(processDashboardAccessProcess, locale));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

	/**
	 * Builds a ProcessDef for the id and reads its name; this private one-argument method is
	 * separate from the two-argument getProcessName(id, xpdl) that UpsertNotificationFormatter
	 * calls.
	 */
	private String getProcessName(String processDefId) {
		ProcessDef processDef = new ProcessDef(processDefId);
		return processDef.getProcessName();
	}

}
