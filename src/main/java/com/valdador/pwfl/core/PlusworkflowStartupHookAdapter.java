package com.valdador.pwfl.core;

/**
 * Base class of start-up hooks; subclasses override what they need.
 */
public abstract class PlusworkflowStartupHookAdapter implements PlusworkflowStartupHook {

	@Override
	public void startup() {
	}
}
