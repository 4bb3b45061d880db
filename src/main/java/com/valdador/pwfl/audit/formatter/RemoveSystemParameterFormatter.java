/*
 * Copies the removed parameter's key from the "parameterKey" request value into a single labelled
 * detail. A missing key is stored as a null value rather than left out.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Details of a removed system parameter: its key.
 */
public class RemoveSystemParameterFormatter extends Formatter {

	public static Logger log = Logger.getLogger(RemoveSystemParameterFormatter.class);

	private final String keyKey = "parameterKey";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETER_KEY.toString(), map.get(keyKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
