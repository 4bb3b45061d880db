/*
 * Builds map-shaped diagnostic reports for administrators from PluginFramework and ModuleAccessor.
 * One report covers the plugins a predicate chooses, with each plugin's state, licence state and,
 * for each requirement, the installed version and whether it is running. The other lists the
 * running plugins and the complete keys of the modules, grouped by module type. LinkedHashMaps
 * keep every report's keys in the order they were put.
 */
package com.valdador.plugin.framework.admin;

import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.Reference;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.web.support.DefaultView;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.plugin.framework.web.support.MenuItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Diagnostics for administrators: what the running plugins provide, and how the requirements of chosen plugins are
 * met.
 */
@Component
public class Analyzer {

	@Autowired
	private PluginFramework framework;

	@Autowired
	private ModuleAccessor moduleAccessor;

	/**
	 * @return a filter that chooses the plugin with this key
	 */
	public static Predicate<Plugin> include(String key) {
		// Compares keys exactly, so letter case matters.
		return plugin -> plugin.getKey().equals(key);
	}

	/**
	 * @return per chosen plugin: its state, licence state and each requirement with its resolution
	 */
	public Map<String, Object> analyzeRequirements(Predicate<Plugin> filter) {
		Map<String, Object> result = new LinkedHashMap<>();
		// Plugins come in the map's iteration order, not in the order they were installed.
		for (Plugin plugin : framework.getPlugins()) {
			if (!filter.test(plugin)) {
				continue;
			}
			List<Map<String, Object>> requirements = new ArrayList<>();
			for (Requirement requirement : plugin.getRequirements().getPlugins()) {
				Plugin required = framework.getPlugin(requirement.getId());
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("requirement", requirement);
				// Null when the required plugin is not installed; the caller compares the
				// installed version with the requirement's version, since no match is computed
				// here.
				entry.put("installed", required != null ? Reference.of(required) : null);
				// True only for an ACTIVE plugin, whatever its version.
				entry.put("running", framework.isActive(requirement.getId()));
				requirements.add(entry);
			}
			Map<String, Object> analysis = new LinkedHashMap<>();
			analysis.put("plugin", Reference.of(plugin));
			analysis.put("state", plugin.getState());
			analysis.put("licenseState", plugin.getRequirements().licenseState());
			analysis.put("requirements", requirements);
			// Keyed by plugin key, so each chosen plugin appears once.
			result.put(plugin.getKey(), analysis);
		}
		return result;
	}

	/**
	 * @return the running plugins and the modules they provide, by module type
	 */
	public Map<String, Object> hostCapabilities() {
		List<Reference> running = new ArrayList<>();
		for (Plugin plugin : framework.getPlugins()) {
			// Only ACTIVE plugins are listed.
			if (plugin.getState() == Plugin.PluginState.ACTIVE) {
				running.add(Reference.of(plugin));
			}
		}
		Map<String, Object> modules = new LinkedHashMap<>();
		// One list per module type that the framework can create.
		modules.put("defaultView", keys(moduleAccessor.getModules(DefaultView.class)));
		modules.put("menuEntry", keys(moduleAccessor.getModules(MenuEntry.class)));
		modules.put("menuItem", keys(moduleAccessor.getModules(MenuItem.class)));
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("plugins", running);
		result.put("modules", modules);
		return result;
	}

	private static List<String> keys(List<? extends com.valdador.plugin.framework.Module<?>> modules) {
		List<String> keys = new ArrayList<>();
		modules.forEach(module -> keys.add(module.getKey().getCompleteKey()));
		return keys;
	}
}
