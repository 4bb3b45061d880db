package com.valdador.plugin.framework.config;

import lombok.Value;

/**
 * The descriptive part of a plugin descriptor.
 */
@Value
public class PluginDetails {

	String description;
	String author;
}
