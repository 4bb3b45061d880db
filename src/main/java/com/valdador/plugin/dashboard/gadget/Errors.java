package com.valdador.plugin.dashboard.gadget;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valdador.plugin.framework.Plugin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The invalid property values of a gadget of the plugin: JSON {"success": ..., "errors": {property name: message}}.
 */
public class Errors {

	static final String INVALID_VALUE = "Invalid value";

	@JsonIgnore
	private final Plugin plugin;

	private final Map<String, String> errors = new LinkedHashMap<>();

	public Errors(Plugin plugin) {
		this.plugin = plugin;
	}

	public void add(Property<?> property) {
		errors.put(property.getName(), INVALID_VALUE);
	}

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public Map<String, String> getErrors() {
		return errors;
	}
}
