package com.valdador.plugin.framework.config;

import java.util.Map;

import lombok.Value;

/**
 * A module that a plugin descriptor declares: its key within the plugin, its type (defaultView, menuEntry, menuItem)
 * and its attributes.
 */
@Value
public class ModuleDescriptor {

	String key;
	String type;
	Map<String, String> attributes;

	public String attribute(String name) {
		return attributes.get(name);
	}
}
