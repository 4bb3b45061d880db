package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * Details of an installed module: the module id, name and file, as far as the entry holds them (the keys that
 * PluginController uses: "pluginId", "fileName"; and "name").
 */
public class InstallModuleFormatter extends Formatter {

	public static Logger log = Logger.getLogger(InstallModuleFormatter.class);

	private final String pluginIdKey = "pluginId";
	private final String nameKey = "name";
	private final String fileNameKey = "fileName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			putIfPresent(formattedMap, AuditParamsNames.MODULE_ID, map.get(pluginIdKey));
			putIfPresent(formattedMap, AuditParamsNames.MODULE_NAME, map.get(nameKey));
			putIfPresent(formattedMap, AuditParamsNames.MODULE_FILE_NAME, map.get(fileNameKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

	private void putIfPresent(LinkedHashMap<String, String> formattedMap, AuditParamsNames name, String value) {
		if (value != null) {
			formattedMap.put(name.toString(), value);
		}
	}
}
