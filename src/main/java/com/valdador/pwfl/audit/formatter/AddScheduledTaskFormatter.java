/*
 * Copies the scheduled task fields from the request parameters into details in a fixed display
 * order, passing the two flags to translateBooleanValue with the locale from LocaleContextHolder.
 * Absent fields are skipped rather than shown as empty, and an exception anywhere returns an empty
 * map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Details of a new scheduled task: the fields of the task as the request carries them (the names of
 * ScheduledTaskDto: name, desc, className, methodName, category, firstRun, period, active, saveHistory); fields
 * that the request lacks are left out.
 */
public class AddScheduledTaskFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddScheduledTaskFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			Locale locale = LocaleContextHolder.getLocale();
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			putIfPresent(formattedMap, AuditParamsNames.SCHEDULED_TASK_NAME, map.get("name"));
			putIfPresent(formattedMap, AuditParamsNames.SCHEDULED_TASK_DESCR, map.get("desc"));
			putIfPresent(formattedMap, AuditParamsNames.CLASSNAME, map.get("className"));
			putIfPresent(formattedMap, AuditParamsNames.METHOD, map.get("methodName"));
			putIfPresent(formattedMap, AuditParamsNames.CATEGORY, map.get("category"));
			putIfPresent(formattedMap, AuditParamsNames.FIRST_RUN, map.get("firstRun"));
			putIfPresent(formattedMap, AuditParamsNames.PERIOD, map.get("period"));
			// containsKey rather than a null check: a flag key present with a null value is still
			// passed to translateBooleanValue, while a missing key adds no entry.
			if (map.containsKey("active")) {
				formattedMap.put(AuditParamsNames.ACTIVE.toString(), translateBooleanValue(map.get("active"), locale));
			}
			if (map.containsKey("saveHistory")) {
				formattedMap.put(AuditParamsNames.SCHEDULED_TASK_SAVE_HISTORY.toString(),
						translateBooleanValue(map.get("saveHistory"), locale));
			}
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	/**
	 * Puts the value under the name's string form only when it is not null; an empty string is
	 * still kept, e.g. desc="" shows an empty description.
	 */
	private void putIfPresent(LinkedHashMap<String, String> formattedMap, AuditParamsNames name, String value) {
		if (value != null) {
			formattedMap.put(name.toString(), value);
		}
	}
}
