/*
 * Copies every audit parameter into the result and replaces the update-type value with its
 * translated message under the same name.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;

public class PluginUpdateFormatter extends Formatter {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> paramsMap) {
		String updateTypeKey = AuditParamsNames.UPDATE_TYPE.toString();
		// remove changes the caller's map. Putting the type back afterwards places it last in the
		// result, and a blank type leaves it out entirely.
		String updateType = paramsMap.remove(updateTypeKey);
		LinkedHashMap<String, String> result = new LinkedHashMap<>(paramsMap);
		if (StringUtils.isNotBlank(updateType)) {
			result.put(updateTypeKey, MessageHelper.getMessage(updateType));
		}
		return result;
	}
}
