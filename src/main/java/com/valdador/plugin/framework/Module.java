package com.valdador.plugin.framework;

/**
 * A module of a running plugin and the object it provides.
 */
public class Module<T> {

	private final ModuleKey key;

	private final T object;

	public Module(ModuleKey key, T object) {
		this.key = key;
		this.object = object;
	}

	public ModuleKey getKey() {
		return key;
	}

	public T getObject() {
		return object;
	}
}
