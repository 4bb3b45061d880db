package com.valdador.plugin.dashboard.gadget;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A kind of gadget that a plugin offers: its complete key "pluginKey:gadgetKey", name, description, the page that
 * shows its body, its default width, its properties (with default values) and an optional property validator.
 */
public class GadgetDefinition {

	private final String pluginKey;

	private final String gadgetKey;

	private final String name;

	private final String description;

	private final String url;

	private final int width;

	private final List<Property<?>> properties;

	private final Class<GadgetPropertyValidator> propertyValidatorClass;

	@SuppressWarnings("unchecked")
	public GadgetDefinition(String pluginKey, String gadgetKey, String name, String description, String url, int width,
			List<Property<?>> properties, Class<? extends GadgetPropertyValidator> propertyValidatorClass) {
		this.pluginKey = pluginKey;
		this.gadgetKey = gadgetKey;
		this.name = name;
		this.description = description;
		this.url = url;
		this.width = width;
		this.properties = properties != null ? new ArrayList<>(properties) : new ArrayList<>();
		this.propertyValidatorClass = (Class<GadgetPropertyValidator>) propertyValidatorClass;
	}

	public String getKey() {
		return pluginKey + ":" + gadgetKey;
	}

	public String getPluginKey() {
		return pluginKey;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public List<Property<?>> getProperties() {
		return Collections.unmodifiableList(properties);
	}

	public Class<GadgetPropertyValidator> getPropertyValidatorClass() {
		return propertyValidatorClass;
	}

	/**
	 * @return the installed plugin that offers the gadget, or null
	 */
	public Plugin getPlugin() {
		return SpringContext.getBean(PluginFramework.class).getPlugin(pluginKey);
	}

	/**
	 * @return new properties with the default values, by name
	 */
	public Map<String, Property<?>> createProperties() {
		Map<String, Property<?>> result = new LinkedHashMap<>();
		for (Property<?> property : properties) {
			result.put(property.getName(), property.copy());
		}
		return result;
	}
}
