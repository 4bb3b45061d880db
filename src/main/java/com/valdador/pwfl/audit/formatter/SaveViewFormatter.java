/*
 * Renders a saved search view. Id, name and description are copied as given. Four flags become
 * localized messages keyed "AUDIT_PARAM_VALUE_" plus the upper-cased value, with blank flags
 * counted as FALSE. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class SaveViewFormatter extends Formatter {
	public static Logger log = Logger.getLogger(SaveViewFormatter.class);

	private final String viewIdKey = "viewId";
	private final String nameKey = "searchViewName";
	private final String descriptionKey = "searchViewDescr";
	private final String showFormOnResultKey = "showFormOnResult";
	private final String showSearchResultOnResultKey = "showSearchResultOnResult";
	private final String acceptManyTasksKey = "acceptManyTasks";
	private final String acceptFromAllPagesKey = "acceptFromAllPages";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		try {
			// HashMap with translations parameters from paramsMap
			// Map< translated param name, translated param value >
			String showFormOnResult = paramsMap.get(showFormOnResultKey);
			String showSearchResultOnResult = paramsMap.get(showSearchResultOnResultKey);
			String acceptManyTasks = paramsMap.get(acceptManyTasksKey);
			String acceptFromAllPages = paramsMap.get(acceptFromAllPagesKey);

			// blank values are treated as false
			showFormOnResult = validateBooleanParam(showFormOnResult);
			showSearchResultOnResult = validateBooleanParam(showSearchResultOnResult);
			acceptManyTasks = validateBooleanParam(acceptManyTasks);
			acceptFromAllPages = validateBooleanParam(acceptFromAllPages);

			// This is the thread's current locale and is passed explicitly to each message lookup.
			Locale currentLocale = LocaleContextHolder.getLocale();

			LinkedHashMap<String, String> result = new LinkedHashMap<>();
			// Id, name and description are passed through untranslated and are null when absent.
			result.put(AuditParamsNames.VIEW_ID.toString(), paramsMap.get(viewIdKey));
			result.put(AuditParamsNames.VIEW_NAME.toString(), paramsMap.get(nameKey));
			result.put(AuditParamsNames.VIEW_DESCR.toString(), paramsMap.get(descriptionKey));
			// For example "true" looks up AUDIT_PARAM_VALUE_TRUE and a blank value looks up
			// AUDIT_PARAM_VALUE_FALSE. Any other text, such as "yes", builds AUDIT_PARAM_VALUE_YES
			// as is.
			result.put(AuditParamsNames.VIEW_SHOW_FORM.toString(),
					MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(showFormOnResult.toUpperCase()), currentLocale));
			result.put(AuditParamsNames.VIEW_SHOW_SEARCH.toString(), MessageHelper
					.getMessage("AUDIT_PARAM_VALUE_".concat(showSearchResultOnResult.toUpperCase()), currentLocale));
			result.put(AuditParamsNames.VIEW_ACCEPT_MANY_TASKS.toString(),
					MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(acceptManyTasks.toUpperCase()), currentLocale));
			result.put(AuditParamsNames.ACCEPT_FROM_ALL_PAGES.toString(), MessageHelper
					.getMessage("AUDIT_PARAM_VALUE_".concat(acceptFromAllPages.toUpperCase()), currentLocale));

			return result;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
	
	/**
	 * Returns "FALSE" for null, empty or whitespace-only input. Any other value is returned
	 * unchanged, neither trimmed nor checked to be true or false.
	 */
	private String validateBooleanParam(String param) {
		if(StringUtils.isBlank(param)) return "FALSE";
		return param;
	}
}
