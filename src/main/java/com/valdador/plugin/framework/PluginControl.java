/*
 * Prepares plugin changes as operations whose checks are computed once, when start, stop,
 * uninstall or update is called, and carries them out on request. Each factory looks the plugin
 * up, gathers the licence resolution, the plugin's unmet requirements and the running plugins that
 * would be left unmet, then returns a BaseOperation whose perform delegates to the framework. The
 * checks are a snapshot, so changes to other plugins between preparing and starting are not seen.
 */
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.requirements.Provided;
import com.valdador.plugin.framework.requirements.Required;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.requirements.Resolution;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts, stops, updates and uninstalls plugins. Each change is first prepared as an Operation whose validation tells
 * whether the plugin's licence is resolved, which of its requirements are unmet and which running plugins would lose
 * a requirement; start() carries it out only when nothing mandatory is unmet, force() regardless of requirements. A
 * plugin never starts without a resolved licence, forced or not.
 */
@Service
public class PluginControl {

	public interface Operation {

		Validation validate();

		void start() throws IOException;

		void force() throws IOException;
	}

	public interface Validation {

		boolean isValid();

		boolean isLicenseResolved();

		Resolution getLicenseResolution();

		/** unmet requirements of the plugin */
		Collection<Required> getRequired();

		/** running plugins whose requirement on the plugin would be unmet */
		Collection<Provided> getProvided();
	}

	@Autowired
	private PluginFramework framework;

	/**
	 * Starting takes nothing away from other plugins, so only the licence and the plugin's own
	 * requirements are checked.
	 */
	public Operation start(String key) {
		Plugin plugin = required(key);
		return new BaseOperation(framework.resolveLicense(plugin.getPluginDescriptor(), key),
				unmet(plugin.getPluginDescriptor()), new ArrayList<>()) {
			@Override
			void perform() {
				framework.start(plugin);
			}
		};
	}

	public Operation stop(String key) {
		Plugin plugin = required(key);
		// The licence is taken as resolved and no own requirements are checked; every running
		// plugin that requires this one is reported as INACTIVE.
		return new BaseOperation(Resolution.RESOLVED, new ArrayList<>(), dependents(plugin, Resolution.INACTIVE, null)) {
			@Override
			void perform() {
				framework.stop(plugin);
			}
		};
	}

	public Operation uninstall(String key) {
		Plugin plugin = required(key);
		// Like stop, but the running dependents are reported as MISSING.
		return new BaseOperation(Resolution.RESOLVED, new ArrayList<>(), dependents(plugin, Resolution.MISSING, null)) {
			@Override
			void perform() throws IOException {
				framework.uninstall(plugin);
			}
		};
	}

	public Operation update(String key, File file) throws InvalidPluginException {
		Plugin plugin = required(key);
		// The descriptor is read from the file first, and a key mismatch throws before any
		// operation exists; licence and requirements are then checked for the new descriptor, not
		// the installed one.
		PluginDescriptor descriptor = framework.readDescriptor(file);
		if (!key.equals(descriptor.getKey())) {
			throw new InvalidPluginException("The file holds plugin " + descriptor.getKey() + ", not " + key);
		}
		return new BaseOperation(framework.resolveLicense(descriptor, key), unmet(descriptor),
				dependents(plugin, Resolution.VERSION_MISMATCH, Version.of(descriptor.getVersion()))) {
			@Override
			void perform() throws IOException {
				framework.update(plugin, descriptor, file);
			}
		};
	}

	private Plugin required(String key) {
		// An unknown key throws IllegalArgumentException in each factory.
		Plugin plugin = framework.getPlugin(key);
		if (plugin == null) {
			throw new IllegalArgumentException("No plugin " + key);
		}
		return plugin;
	}

	private List<Required> unmet(PluginDescriptor descriptor) {
		List<Required> unmet = new ArrayList<>();
		for (Requirement requirement : descriptor.getRequirements()) {
			// Every requirement that is not RESOLVED is listed with its resolution, optional ones
			// included; only isValid tells mandatory from optional.
			Resolution resolution = framework.resolve(requirement);
			if (resolution != Resolution.RESOLVED) {
				unmet.add(new Required(requirement, resolution));
			}
		}
		return unmet;
	}

	/**
	 * The running plugins that require the plugin; with a new version only those that need a higher one.
	 */
	private List<Provided> dependents(Plugin plugin, Resolution resolution, Version newVersion) {
		List<Provided> provided = new ArrayList<>();
		for (Plugin other : framework.getPlugins()) {
			if (other == plugin || other.getState() != Plugin.PluginState.ACTIVE) {
				continue;
			}
			for (Requirement requirement : other.getPluginDescriptor().getRequirements()) {
				if (!requirement.getId().equals(plugin.getKey())) {
					continue;
				}
				// Without a new version every requirement on this plugin counts. On update only a
				// requirement with a version counts, and only when the new version is lower:
				// requiring 2.1 when 2.0 arrives is listed, requiring 1.5 or no version is not.
				if (newVersion == null || (requirement.getVersion() != null && newVersion.compareTo(requirement.getVersion()) < 0)) {
					provided.add(new Provided(other, new Required(requirement, resolution)));
				}
			}
		}
		return provided;
	}

	/**
	 * Is its own Validation, so validate returns the same object and its values never change after
	 * creation.
	 */
	private abstract static class BaseOperation implements Operation, Validation {

		private final Resolution licenseResolution;

		private final List<Required> required;

		private final List<Provided> provided;

		BaseOperation(Resolution licenseResolution, List<Required> required, List<Provided> provided) {
			this.licenseResolution = licenseResolution;
			this.required = required;
			this.provided = provided;
		}

		abstract void perform() throws IOException;

		@Override
		public Validation validate() {
			return this;
		}

		@Override
		public void start() throws IOException {
			// Throws PluginUnresolvedDependenciesException without calling perform, so nothing
			// changes.
			if (!isValid()) {
				throw new PluginUnresolvedDependenciesException("Plugin requirements are not met");
			}
			perform();
		}

		@Override
		public void force() throws IOException {
			// Calls perform without isValid, so neither licence nor requirements are checked in
			// this class.
			perform();
		}

		@Override
		public boolean isValid() {
			// Only mandatory entries block: with the licence RESOLVED, one optional unmet
			// requirement and one optional dependent, the operation is still valid.
			return isLicenseResolved() && required.stream().noneMatch(r -> r.getRequirement().isMandatory())
					&& provided.stream().noneMatch(p -> p.getRequired().getRequirement().isMandatory());
		}

		@Override
		public boolean isLicenseResolved() {
			return licenseResolution == Resolution.RESOLVED;
		}

		@Override
		public Resolution getLicenseResolution() {
			return licenseResolution;
		}

		@Override
		public Collection<Required> getRequired() {
			return required;
		}

		@Override
		public Collection<Provided> getProvided() {
			return provided;
		}
	}
}
