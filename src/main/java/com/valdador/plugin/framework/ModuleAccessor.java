package com.valdador.plugin.framework;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The modules of the running plugins, by the type of object they provide.
 */
@Service
public class ModuleAccessor {

	@Autowired
	private PluginFramework framework;

	@SuppressWarnings("unchecked")
	public <T> List<Module<T>> getModules(Class<T> type) {
		List<Module<T>> result = new ArrayList<>();
		for (Plugin plugin : framework.getPlugins()) {
			if (plugin.getState() != Plugin.PluginState.ACTIVE) {
				continue;
			}
			for (Module<?> module : plugin.getModules()) {
				if (type.isInstance(module.getObject())) {
					result.add((Module<T>) module);
				}
			}
		}
		return result;
	}

	/**
	 * @param completeKey "pluginKey:moduleKey"
	 * @return the running module, or null
	 */
	public <T> Module<T> getModule(String completeKey, Class<T> type) {
		for (Module<T> module : getModules(type)) {
			if (module.getKey().getCompleteKey().equals(completeKey)) {
				return module;
			}
		}
		return null;
	}
}
