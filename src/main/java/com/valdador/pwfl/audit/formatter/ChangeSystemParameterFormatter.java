/*
 * Passes the stored "changedParameters" text through as a single system-parameters detail without
 * parsing it; a missing key gives that detail a null value, and any exception gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Details of changed system parameters: the "key > value" lines of the parameters that changed, as stored.
 */
public class ChangeSystemParameterFormatter extends Formatter {

	public static Logger log = Logger.getLogger(ChangeSystemParameterFormatter.class);

	private final String changedParametersKey = "changedParameters";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.SYSTEM_PARAMETERS.toString(), map.get(changedParametersKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
