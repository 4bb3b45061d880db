package com.valdador.plugin.framework;

/**
 * A plugin's key clashes with the key of an installed plugin (they differ only in letter case).
 */
public class PluginKeyConflictException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String key;

	private final String conflictKey;

	public PluginKeyConflictException(String key, String conflictKey) {
		super("Plugin key " + key + " conflicts with " + conflictKey);
		this.key = key;
		this.conflictKey = conflictKey;
	}

	public String getKey() {
		return key;
	}

	public String getConflictKey() {
		return conflictKey;
	}
}
