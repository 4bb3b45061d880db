package com.valdador.plugin.framework.config;

/**
 * A file is not a plugin: no readable descriptor, or a descriptor without key or version.
 */
public class InvalidPluginException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPluginException(String message) {
		super(message);
	}

	public InvalidPluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
