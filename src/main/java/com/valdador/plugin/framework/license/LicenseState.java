package com.valdador.plugin.framework.license;

/**
 * The licence state of a plugin; its lower-case name completes the message key
 * plugins.view.information.licenseState.&lt;state&gt;.
 */
public enum LicenseState {
	/** the plugin needs no licence */
	NOT_REQUIRED,
	/** a valid licence is installed */
	VALID,
	/** a valid trial licence is installed */
	TRIAL,
	/** the installed licence has expired */
	EXPIRED,
	/** the installed licence is bound to another machine */
	INVALID,
	/** no licence is installed */
	MISSING;

	public boolean allowsRunning() {
		return this == NOT_REQUIRED || this == VALID || this == TRIAL;
	}
}
