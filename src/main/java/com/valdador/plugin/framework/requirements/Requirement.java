package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Version;

import lombok.Value;

/**
 * A plugin's need of another plugin: its key, the lowest version accepted (null: any) and whether the plugin cannot
 * run without it.
 */
@Value
public class Requirement {

	String id;
	Version version;
	boolean mandatory;
}
