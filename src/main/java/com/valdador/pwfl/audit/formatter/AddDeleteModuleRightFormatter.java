/*
 * Builds the details of a plugin right change in the order plugin id, user or group, group flag.
 * For a user, the resource is passed through AuditTools.getUserRealName; for a group it is kept as
 * given. Failures are logged and produce an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Details of a plugin right added or removed (AddPluginRight.do, DeletePluginRight.do): the plugin, the user (real
 * name) or group, and the group flag, from the request's "pluginId", "resource" and "group".
 */
public class AddDeleteModuleRightFormatter extends Formatter {

	public static Logger log = Logger.getLogger(AddDeleteModuleRightFormatter.class);

	private final String pluginIdKey = "pluginId";
	private final String resourceKey = "resource";
	private final String groupKey = "group";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			Locale locale = LocaleContextHolder.getLocale();
			String resource = map.get(resourceKey);
			// A missing or blank "group" becomes "FALSE", so parseBoolean below yields false and
			// the resource is handled as a user id; only a case-insensitive "true" marks a group,
			// e.g. group="yes" is still a user.
			String isGroup = StringUtils.defaultIfBlank(map.get(groupKey), "FALSE");
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.MODULE_ID.toString(), map.get(pluginIdKey));
			formattedMap.put(AuditParamsNames.USER_NAME.toString(),
					Boolean.parseBoolean(isGroup) ? resource : AuditTools.getUserRealName(resource));
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateBooleanValue(isGroup, locale));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
}
