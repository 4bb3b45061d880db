/*
 * Describes a search with two optional parts: a search type chosen from the isActivitySearch flag,
 * and a view id plus translated view name when a viewId is given. Entries appear only for inputs
 * that are present.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;

public class SearchFormatter extends Formatter {
	private final String isActivitySearchKey = "isActivitySearch";
	private final String viewIdKey = "viewId";
	/**
	 * The bean is resolved at construction, so the Spring context must already be available.
	 */
	private final ViewService viewService = SpringContext.getBean(ViewService.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		// HashMap with translations parameters from paramsMap
		// Map< translated param name, translated param value >
		LinkedHashMap<String, String> result = new LinkedHashMap<>();

		if (StringUtils.isNotBlank(paramsMap.get(isActivitySearchKey))) {
			// parseBoolean is true only for "true" in any letter case. Any other non-blank value
			// selects the "Procesy" key.
			boolean isActivitySearch = Boolean.parseBoolean(paramsMap.get(isActivitySearchKey));
			String searchTypeTranslationKey = isActivitySearch ? "Zadania" : "Procesy";
			result.put(AuditParamsNames.SEARCH_TYPE.name(), MessageHelper.getMessage(searchTypeTranslationKey));
		}

		String viewId = paramsMap.get(viewIdKey);
		if (StringUtils.isNotBlank(viewId)) {
			result.put(AuditParamsNames.VIEW_ID.name(), viewId);

			// The blank check above avoids parsing an absent id, but a non-numeric one still
			// throws NumberFormatException, uncaught here.
			ViewDto viewDto = viewService.getView(Long.valueOf(viewId));
			if (viewDto != null) {
				result.put(AuditParamsNames.VIEW_NAME.name(), viewDto.getTranslatedName());
			}
		}

		return result;
	}

}
