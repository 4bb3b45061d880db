/*
 * Formats a variable distinguish create or update audit entry. The view and distinguish ids are
 * copied through unchanged, the name and color pass through the inherited getCustomName, and the
 * type and format through getTranslatedCustomName. The result keeps the order of the puts, with
 * the view id first. Any exception is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpsertVariableDistinguishFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(UpsertVariableDistinguishFormatter.class);

	/**
	 * These fields hold the parameter map keys, not values; unlike the other formatters, their
	 * names have no Key suffix.
	 */
	private final String variableDistinguishId = "variableDistinguishId";
	private final String viewId = "viewId";
	private final String variableName = "variableName";
	private final String variableType = "variableType";
	private final String variableFormat = "variableFormat";
	private final String variableColor = "variableColor";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.VIEW_ID.toString(), map.get(viewId));
			formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_ID.toString(), map.get(variableDistinguishId));
			formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_NAME.toString(),
					this.getCustomName(map.get(this.variableName)));
			formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_TYPE.toString(),
					this.getTranslatedCustomName(map.get(this.variableType)));
			formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_FORMAT.toString(),
					this.getTranslatedCustomName(map.get(this.variableFormat)));
			formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_COLOR.toString(),
					this.getCustomName(map.get(this.variableColor)));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}
}
