package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.Plugin;

import lombok.Value;

/**
 * Another plugin that requires the plugin being changed, with how its requirement would be met after the change.
 */
@Value
public class Provided {

	Plugin plugin;
	Required required;
}
