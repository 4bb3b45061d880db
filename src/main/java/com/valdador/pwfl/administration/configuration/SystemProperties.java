/*
 * Static entry points for the typed values of the defined parameters. Each call looks up the
 * SystemPropertiesBean in the Spring context and delegates to it, so callers get the same
 * stored-or-default values as Spring beans.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.util.SpringContext;

/**
 * Static access to the defined system parameters for code that Spring does not create.
 */
public final class SystemProperties {

	/**
	 * Not instantiable; only the static methods are used.
	 */
	private SystemProperties() {
	}

	public static Boolean getBoolean(DefinedSystemParameter parameter) {
		return bean().getBoolean(parameter);
	}

	public static Long getLong(DefinedSystemParameter parameter) {
		return bean().getLong(parameter);
	}

	public static String getString(DefinedSystemParameter parameter) {
		return bean().getString(parameter);
	}

	public static String getPassword(DefinedSystemParameter parameter) {
		return bean().getPassword(parameter);
	}

	private static SystemPropertiesBean bean() {
		return SpringContext.getBean(SystemPropertiesBean.class);
	}
}
