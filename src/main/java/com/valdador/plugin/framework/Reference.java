package com.valdador.plugin.framework;

import lombok.Value;

/**
 * A plugin named by its key and version.
 */
@Value
public class Reference {

	String id;
	Version version;

	public static Reference of(Plugin plugin) {
		return new Reference(plugin.getKey(), Version.of(plugin.getVersion()));
	}
}
