package com.valdador.plugin.framework.requirements;

/**
 * How a requirement (another plugin, or the licence) is met.
 */
public enum Resolution {
	/** met */
	RESOLVED,
	/** the required plugin is not installed */
	MISSING,
	/** the required plugin is installed but not running */
	INACTIVE,
	/** the required plugin's version is lower than required */
	VERSION_MISMATCH,
	/** the plugin needs a licence and has no valid one */
	UNLICENSED
}
