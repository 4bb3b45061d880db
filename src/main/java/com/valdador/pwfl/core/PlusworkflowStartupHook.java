package com.valdador.pwfl.core;

/**
 * Hook run once when the program has started (HookRegistry, after the root Spring context is refreshed).
 */
public interface PlusworkflowStartupHook {

	default void startup() {
	}
}
