/*
 * Records a run view's id and, when the ViewService finds the view, its translated name.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class RunViewFormatter extends Formatter {
	
	private final String viewIdKey = "viewId";
	/**
	 * The bean is fetched when the formatter is constructed, so the Spring context must be ready
	 * by then.
	 */
	private final ViewService viewService = SpringContext.getBean(ViewService.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		// HashMap with translations parameters from paramsMap
		// Map< translated param name, translated param value >
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		
		String viewId = paramsMap.get(viewIdKey);
		result.put(AuditParamsNames.VIEW_ID.name(), viewId);
		// There is no catch here, so a missing or non-numeric viewId throws NumberFormatException
		// to the caller.
		ViewDto viewDto = viewService.getView(Long.valueOf(viewId));

		if (viewDto != null) {
			result.put(AuditParamsNames.VIEW_NAME.name(), viewDto.getTranslatedName());
		}

		return result;
	}
	
}
