package com.valdador.pwfl.hook;

import java.util.List;

/**
 * Holds the hooks of one hook interface: the system hooks and the hooks that plugins add under their key.
 */
public interface HookProcessor<T> {

	void initSystemHooks(List<T> hooks);

	void addPluginHook(String pluginKey, Object hook);

	void invalidateForPlugin(String pluginKey);
}
