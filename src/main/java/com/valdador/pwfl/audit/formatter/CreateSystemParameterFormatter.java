/*
 * Returns three details in the order key, type, value, read from "parameterKey", "type" and
 * "value"; only the value goes through ensureTextValueNotNull from Formatter. An exception is
 * logged and leaves an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Details of a created system parameter: its key, type and value (a password value is stored masked).
 */
public class CreateSystemParameterFormatter extends Formatter {

	public static Logger log = Logger.getLogger(CreateSystemParameterFormatter.class);

	private final String keyKey = "parameterKey";
	private final String typeKey = "type";
	private final String valueKey = "value";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETER_KEY.toString(), map.get(keyKey));
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETER_TYPE.toString(), map.get(typeKey));
			// Key and type above are copied as they are, so they may be null when the request
			// lacked them.
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETER_VALUE.toString(), ensureTextValueNotNull(map.get(valueKey)));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
