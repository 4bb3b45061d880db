/*
 * Builds the audit details of a statistics request. The statistics kind and the optional period
 * type are message codes resolved through MessageHelper. The process goes through ProcessDef, the
 * user id through AuditTools to a real name, and the date range is passed on. The kind and both
 * dates get an entry unless an exception empties the result; the period type, process and user
 * appear only when given.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.object.ProcessDef;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Details of a statistics request (Stats.do, StatForm): the kind of statistics and its period type (through the
 * messages of those codes), the process, the user and the date range.
 */
public class StatsFormatter extends Formatter {

	public static Logger log = Logger.getLogger(StatsFormatter.class);

	private final String statTypeKey = "statType";
	private final String userStatDayTypeKey = "userStatDayType";
	private final String processNameKey = "processName";
	private final String userNameKey = "userName";
	private final String startDateKey = "startDate";
	private final String endDateKey = "endDate";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String statType = map.get(statTypeKey);
			String userStatDayType = map.get(userStatDayTypeKey);
			String process = map.get(processNameKey);
			String user = map.get(userNameKey);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// A blank statType is stored as "" rather than skipped, so the kind always leads the
			// details.
			formattedMap.put(AuditParamsNames.STAT_TYPE_NAME.toString(),
					StringUtils.isNotBlank(statType) ? MessageHelper.getOptionalMessage(statType) : "");
			// Only a non-blank code is resolved; otherwise the entry is left out.
			if (StringUtils.isNotBlank(userStatDayType)) {
				formattedMap.put(AuditParamsNames.USER_STAT_DAY_TYPE_NAME.toString(), MessageHelper.getOptionalMessage(userStatDayType));
			}
			if (StringUtils.isNotBlank(process)) {
				formattedMap.put(AuditParamsNames.PROCESS_NAME.toString(), new ProcessDef(process).getProcessName());
			}
			// The name lookup runs only for a non-blank user, which keeps blank ids out of
			// AuditTools.
			if (StringUtils.isNotBlank(user)) {
				formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(user));
			}
			// Both dates pass through ensureTextValueNotNull and keep their fixed place after the
			// optional entries.
			formattedMap.put(AuditParamsNames.DATE_FROM.toString(), ensureTextValueNotNull(map.get(startDateKey)));
			formattedMap.put(AuditParamsNames.DATE_TO.toString(), ensureTextValueNotNull(map.get(endDateKey)));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
