/*
 * Reduces a view-deletion audit entry to a single VIEW_ID entry copied from the viewId parameter.
 * On an exception the error is logged and an empty map is returned.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteViewFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(DeleteViewFormatter.class);

	private final String viewIdKey = "viewId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();

			// A missing viewId still produces the entry, with a null value.
			formattedMap.put(AuditParamsNames.VIEW_ID.toString(), map.get(viewIdKey));

			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return new LinkedHashMap<String, String>();
	}

}
