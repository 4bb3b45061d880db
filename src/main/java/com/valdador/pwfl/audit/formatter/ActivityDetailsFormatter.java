/*
 * Builds the task-history details from the audit's parameters by resolving the process and task
 * ids through ActivityDef, in the fixed order process name, process id, task name, task id. The
 * LinkedHashMap keeps that insertion order for display. Any exception is logged with its stack
 * trace and yields an empty map, so the audit shows no details instead of failing.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Details of an opened task history (ShowDetailHistory.do): the process and the task, with their ids. The task
 * comes as "histActivityId", or else as "activityId".
 */
public class ActivityDetailsFormatter extends Formatter {

	public static Logger log = Logger.getLogger(ActivityDetailsFormatter.class);

	private final String processIdKey = "ProcessId";
	private final String histActivityIdKey = "histActivityId";
	private final String activityIdKey = "activityId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			// defaultIfBlank falls back to "activityId" when "histActivityId" is null, empty or
			// whitespace; e.g. histActivityId=" " and activityId=42 gives 42.
			String activityId = StringUtils.defaultIfBlank(map.get(histActivityIdKey), map.get(activityIdKey));
			ActivityDef activityDef = new ActivityDef(map.get(processIdKey), activityId);
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.PROCESS_ID.toString(), activityDef.getProcessId());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			formattedMap.put(AuditParamsNames.ACTIVITY_ID.toString(), activityDef.getActivityId());
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
