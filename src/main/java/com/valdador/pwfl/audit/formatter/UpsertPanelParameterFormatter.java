/*
 * Turns a raw panel-parameter change map into an ordered audit display map: format reads five
 * string keys from the input, stores each under an AuditParamsNames label, and returns a
 * LinkedHashMap whose put order is the display order.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Builds the audit display map for a panel parameter. Any exception is logged and an empty map is
 * returned.
 */
public class UpsertPanelParameterFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(UpsertPanelParameterFormatter.class);

	/**
	 * These constants are lookup keys into the incoming map, and a missing key yields null, which
	 * is passed on as is.
	 */
	private final String panelParameterId = "panelParameterId";
	private final String parameterName = "parameterName";
	private final String parameterType = "parameterType";
	private final String parameterParam = "parameterParam";
	private final String parameterIsCount = "parameterIsCount";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			// The id is passed through raw, while name, type and param go through getCustomName.
			formattedMap.put(AuditParamsNames.PANEL_PARAMETER_ID.toString(), map.get(panelParameterId));
			formattedMap.put(AuditParamsNames.PANEL_PARAMETER_NAME.toString(),
					this.getCustomName(map.get(this.parameterName)));
			formattedMap.put(AuditParamsNames.PANEL_PARAMETER_TYPE.toString(),
					this.getCustomName(map.get(this.parameterType)));
			formattedMap.put(AuditParamsNames.PANEL_PARAMETER_PARAM.toString(),
					this.getCustomName(map.get(this.parameterParam)));
			// The is-count flag is the only value translated with a locale, taken from
			// LocaleContextHolder for the current thread.
			formattedMap.put(AuditParamsNames.PANEL_PARAMETER_IS_COUNT.toString(),
					this.translateBooleanValue(map.get(this.parameterIsCount), LocaleContextHolder.getLocale()));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// A new empty map is built on failure, so callers never receive a partly filled one.
		return new LinkedHashMap<String, String>();
	}
}
