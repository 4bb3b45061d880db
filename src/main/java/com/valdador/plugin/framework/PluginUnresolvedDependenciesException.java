package com.valdador.plugin.framework;

/**
 * An operation on a plugin would leave a mandatory requirement unmet.
 */
public class PluginUnresolvedDependenciesException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PluginUnresolvedDependenciesException(String message) {
		super(message);
	}
}
