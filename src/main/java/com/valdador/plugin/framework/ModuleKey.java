package com.valdador.plugin.framework;

import lombok.Value;

/**
 * The key of a module: its plugin's key and its own key; the complete key is "pluginKey:moduleKey".
 */
@Value
public class ModuleKey {

	String pluginKey;
	String moduleKey;

	public String getCompleteKey() {
		return pluginKey + ":" + moduleKey;
	}
}
