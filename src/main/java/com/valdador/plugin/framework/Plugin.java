/*
 * Holds one installed plugin's descriptor, jar, licence lookup, state and modules. The framework
 * package drives its life cycle through package-private methods: activate makes it ACTIVE with its
 * modules, deactivate returns it to INSTALLED with none, and replace swaps descriptor and jar.
 * Key, name and version are always read from the current descriptor.
 */
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.license.LicenseState;
import com.valdador.plugin.framework.requirements.Requirements;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;

/**
 * An installed plugin: its descriptor, its jar (null for a plugin bundled with the system), its state and the modules
 * it provides while it runs.
 */
public class Plugin {

	public enum PluginState {
		/** installed, not running */
		INSTALLED,
		/** running: its modules are available */
		ACTIVE
	}

	private PluginDescriptor descriptor;

	private File file;

	private final boolean bundled;

	/**
	 * Every plugin starts INSTALLED; only activate makes it ACTIVE.
	 */
	private PluginState state = PluginState.INSTALLED;

	private Date lastUpdateDate;

	private String systemStartupErrorMessage;

	/**
	 * Empty until activate; ModuleAccessor reads modules only from ACTIVE plugins.
	 */
	private List<Module<?>> modules = new ArrayList<>();

	private final Function<Plugin, LicenseState> licenseStateResolver;

	Plugin(PluginDescriptor descriptor, File file, boolean bundled, Date lastUpdateDate,
			Function<Plugin, LicenseState> licenseStateResolver) {
		this.descriptor = descriptor;
		this.file = file;
		this.bundled = bundled;
		this.lastUpdateDate = lastUpdateDate;
		this.licenseStateResolver = licenseStateResolver;
	}

	public String getKey() {
		return descriptor.getKey();
	}

	public String getName() {
		return descriptor.getName();
	}

	public String getVersion() {
		return descriptor.getVersion();
	}

	public PluginState getState() {
		return state;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	/**
	 * @return why the plugin did not start with the system, or null
	 */
	public String getSystemStartupErrorMessage() {
		return systemStartupErrorMessage;
	}

	public PluginDescriptor getPluginDescriptor() {
		return descriptor;
	}

	public Requirements getRequirements() {
		// Built anew on each call; the licence state is handed over as a supplier, so the resolver
		// runs with this plugin when it is called, not here.
		return new Requirements(descriptor.getRequirements(), () -> licenseStateResolver.apply(this));
	}

	/**
	 * Plugins run in the system's application context.
	 */
	public ApplicationContext getContext() {
		return SpringContext.getInstance();
	}

	@Override
	public String toString() {
		return getKey() + " " + getVersion();
	}

	boolean isBundled() {
		return bundled;
	}

	File getFile() {
		return file;
	}

	List<Module<?>> getModules() {
		return modules;
	}

	/**
	 * Replaces the module list rather than adding to it, and clears any earlier startup error.
	 */
	void activate(List<Module<?>> modules) {
		this.modules = modules;
		this.state = PluginState.ACTIVE;
		this.systemStartupErrorMessage = null;
	}

	void deactivate() {
		// A fresh empty list, so the old modules are no longer reachable through the plugin; the
		// startup error message stays as it was.
		this.modules = new ArrayList<>();
		this.state = PluginState.INSTALLED;
	}

	void setSystemStartupErrorMessage(String systemStartupErrorMessage) {
		this.systemStartupErrorMessage = systemStartupErrorMessage;
	}

	/**
	 * Leaves state and modules untouched; key and version now come from the new descriptor.
	 */
	void replace(PluginDescriptor descriptor, File file, Date updated) {
		this.descriptor = descriptor;
		this.file = file;
		this.lastUpdateDate = updated;
	}
}
