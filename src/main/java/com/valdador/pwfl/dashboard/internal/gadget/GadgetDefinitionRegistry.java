package com.valdador.pwfl.dashboard.internal.gadget;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.framework.PluginFramework;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The gadget definitions that plugins offer, by complete key. Only those of running plugins can be added to a
 * dashboard.
 */
@Component
public class GadgetDefinitionRegistry {

	@Autowired
	private PluginFramework pluginFramework;

	private final Map<String, GadgetDefinition> definitions = new ConcurrentHashMap<>();

	public void register(GadgetDefinition definition) {
		definitions.put(definition.getKey(), definition);
	}

	/**
	 * @return the definition with the complete key, or null
	 */
	public GadgetDefinition get(String key) {
		return key == null ? null : definitions.get(key);
	}

	/**
	 * @return the definitions of the running plugins, by name
	 */
	public List<GadgetDefinition> getAll() {
		List<GadgetDefinition> result = new ArrayList<>();
		for (GadgetDefinition definition : definitions.values()) {
			if (pluginFramework.isActive(definition.getPluginKey())) {
				result.add(definition);
			}
		}
		result.sort(Comparator.comparing(GadgetDefinition::getName, String.CASE_INSENSITIVE_ORDER));
		return result;
	}

	/**
	 * @return whether the definition exists and its plugin runs
	 */
	public boolean isAvailable(String key) {
		GadgetDefinition definition = get(key);
		return definition != null && pluginFramework.isActive(definition.getPluginKey());
	}
}
