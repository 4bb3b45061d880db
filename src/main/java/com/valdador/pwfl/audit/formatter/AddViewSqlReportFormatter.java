/*
 * Produces the report details in the order name, description, query or view, show-form flag,
 * can-filter flag. Name and description are copied even when null, and both flags go to
 * translateBooleanValue with the current locale even when the request lacks them. An exception is
 * logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Details of a saved report (SaveReport.do, the report definition form): its name and description, the view it is
 * based on or its SQL query, and its form and filter flags.
 */
public class AddViewSqlReportFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddViewSqlReportFormatter.class);

	private final String reportNameKey = "reportName";
	private final String reportDescrKey = "reportDescr";
	private final String viewIdKey = "viewId";
	private final String sqlQueryKey = "sqlQuery";
	private final String showFormOnResultKey = "showFormOnResult";
	private final String canFilterResultKey = "canFilterResult";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			Locale locale = LocaleContextHolder.getLocale();
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.REPORT_NAME.toString(), map.get(reportNameKey));
			formattedMap.put(AuditParamsNames.REPORT_DESCR.toString(), map.get(reportDescrKey));
			// Only one source is recorded: a non-blank SQL query wins, and the view id is shown
			// only when the query is null, empty or whitespace, even if that view id is itself
			// null.
			if (StringUtils.isNotBlank(map.get(sqlQueryKey))) {
				formattedMap.put(AuditParamsNames.QUERY.toString(), map.get(sqlQueryKey));
			} else {
				formattedMap.put(AuditParamsNames.VIEW_ID.toString(), map.get(viewIdKey));
			}
			formattedMap.put(AuditParamsNames.REPORT_SHOW_FORM.toString(), translateBooleanValue(map.get(showFormOnResultKey), locale));
			formattedMap.put(AuditParamsNames.REPORT_CAN_FILTER.toString(), translateBooleanValue(map.get(canFilterResultKey), locale));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
