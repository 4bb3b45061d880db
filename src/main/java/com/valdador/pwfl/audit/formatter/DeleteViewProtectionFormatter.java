/*
 * Copies the view id and protection id of a view-protection deletion audit entry into an ordered
 * display map, view id first.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteViewProtectionFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(DeleteViewProtectionFormatter.class);

	/**
	 * Both fields are input key names read from the parameter map.
	 */
	private final String protectionId = "protectionId";
	private final String viewId = "viewId";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();

			formattedMap.put(AuditParamsNames.VIEW_ID.toString(), map.get(viewId));			
			formattedMap.put(AuditParamsNames.PROTECTION_ID.toString(), map.get(protectionId));			
						
			return formattedMap;
		} catch (Exception e) {
			// An exception is only logged; the empty map built below is what the caller receives.
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

}
