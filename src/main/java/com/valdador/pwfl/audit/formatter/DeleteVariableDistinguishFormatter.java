/*
 * Maps the parameters of a variable-distinguish deletion audit entry to display keys, in the order
 * view id, distinguish id, name.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteVariableDistinguishFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(DeleteVariableDistinguishFormatter.class);

	/**
	 * These fields hold input key strings, not values; the variableName key feeds the
	 * VARIABLE_DISTINGUISH_NAME entry.
	 */
	private final String variableDistinguishId = "variableDistinguishId";
	private final String viewId = "viewId";
	private final String variableName = "variableName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();

			// Values are copied as they are, so a missing input key becomes a null value in the
			// result.
			formattedMap.put(AuditParamsNames.VIEW_ID.toString(), map.get(viewId));			
			formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_ID.toString(), map.get(variableDistinguishId));			
			formattedMap.put(AuditParamsNames.VARIABLE_DISTINGUISH_NAME.toString(), map.get(variableName));
						
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

}
