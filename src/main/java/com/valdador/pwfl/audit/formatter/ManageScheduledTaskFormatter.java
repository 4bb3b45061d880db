package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Details of a scheduled task run, stopped, removed or changed (ScheduledTasksServlet, Task): the task id and, for a
 * change, the property and its change ("old > new", where the servlet records it).
 */
public class ManageScheduledTaskFormatter extends Formatter {

	public static Logger log = Logger.getLogger(ManageScheduledTaskFormatter.class);

	private final String idKey = "id";
	private final String propertyKey = "property";
	private final String valueKey = "value";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.SCHEDULED_TASK_ID.toString(), map.get(idKey));
			String property = ensureTextValueNotNull(map.get(propertyKey));
			if (StringUtils.isNotBlank(property)) {
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PROPERTY.toString(), property);
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_PROPERTY_VALUE.toString(), ensureTextValueNotNull(map.get(valueKey)));
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
