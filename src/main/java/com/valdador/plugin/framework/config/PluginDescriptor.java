package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.requirements.Requirement;

import java.util.List;

import lombok.Value;

/**
 * What a plugin says about itself: key, name, version, details, whether it needs a licence, the plugins it requires
 * and the modules it adds.
 */
@Value
public class PluginDescriptor {

	String key;
	String name;
	String version;
	PluginDetails details;
	boolean licenseRequired;
	List<Requirement> requirements;
	List<ModuleDescriptor> modules;
}
