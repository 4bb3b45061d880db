package com.valdador.plugin.framework.requirements;

import com.valdador.plugin.framework.license.LicenseState;

import java.util.List;
import java.util.function.Supplier;

/**
 * What a plugin needs to run: other plugins, and its licence state.
 */
public class Requirements {

	private final List<Requirement> plugins;

	private final Supplier<LicenseState> licenseState;

	public Requirements(List<Requirement> plugins, Supplier<LicenseState> licenseState) {
		this.plugins = plugins;
		this.licenseState = licenseState;
	}

	public List<Requirement> getPlugins() {
		return plugins;
	}

	public LicenseState licenseState() {
		return licenseState.get();
	}
}
