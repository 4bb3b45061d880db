/*
 * Resolves "processId" and "activityId" through ActivityDef and returns, in display order, the
 * process name, the task name and the comment text, which is copied unchanged and may be null when
 * absent.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ActivityDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Details of a comment added to a task: the process, the task and the comment.
 */
public class AddCommentToActivityFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddCommentToActivityFormatter.class);

	private final String processIdKey = "processId";
	private final String activityIdKey = "activityId";
	private final String commentKey = "comment";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		// Any exception, including one thrown while building ActivityDef, is logged with its stack
		// trace and returns an empty map, so the comment is dropped as well.
		try {
			ActivityDef activityDef = new ActivityDef(map.get(processIdKey), map.get(activityIdKey));
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), activityDef.getProcessName());
			formattedMap.put(AuditParamsNames.ACTIVITY_NAME.toString(), activityDef.getActivityName());
			formattedMap.put(AuditParamsNames.COMMENT.toString(), map.get(commentKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
