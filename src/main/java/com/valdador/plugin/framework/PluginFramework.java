/*
 * Keeps the installed plugins in a key-to-Plugin map and drives their lifecycle. It loads the jars
 * found in the home directory when the Spring context is refreshed, installs, starts, stops,
 * updates and uninstalls plugins, and registers bundled ones. A plugin is activated after a check
 * that its licence resolves and that its mandatory requirements name running plugins of a high
 * enough version; activation turns the descriptor's modules into DefaultView, MenuEntry or
 * MenuItem objects. Administrator stops are kept in a properties file that loading consults, so a
 * stopped plugin stays stopped after a restart. The plugin table row is saved on load, install and
 * update, and deleted on uninstall.
 */
package com.valdador.plugin.framework;

import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.ModuleDescriptor;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.config.PluginDescriptorReader;
import com.valdador.plugin.framework.license.LicenseService;
import com.valdador.plugin.framework.license.LicenseState;
import com.valdador.plugin.framework.requirements.Requirement;
import com.valdador.plugin.framework.requirements.Resolution;
import com.valdador.plugin.framework.web.support.DefaultView;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.persistence.plugins.PluginConfigurationDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * The installed plugins. Plugin jars live in plugins/ of the home directory (one &lt;key&gt;.jar each); at start
 * every jar is read and started unless an administrator stopped it (plugins/plugins-state.properties). A plugin runs
 * only with its licence resolved and its mandatory required plugins running; while it runs, the modules of its
 * descriptor (default views, menu entries, menu items) are available. Installed plugins are listed in pm_plugins.
 * Plugins bundled with the system are registered by the system's own beans and cannot be changed.
 */
@Service
public class PluginFramework {

	private static final Logger log = LoggerFactory.getLogger(PluginFramework.class);

	static final String PLUGINS_DIRECTORY = "plugins";

	/**
	 * The properties file maps a plugin key to STOPPED; only that exact value keeps a plugin from
	 * starting at load, and any other value counts as not stopped.
	 */
	private static final String STATE_FILE = "plugins-state.properties";

	private static final String STOPPED = "STOPPED";

	@Autowired
	private PluginDescriptorReader descriptorReader;

	@Autowired
	private LicenseService licenseService;

	/**
	 * Keyed by the descriptor key as written; the concurrent map lets getPlugin, getPlugins and
	 * isActive read without taking this object's monitor.
	 */
	private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

	/**
	 * ContextRefreshedEvent can be published more than once, for example on a context refresh or
	 * by a child context, so this flag keeps jars from being read and started twice.
	 */
	private volatile boolean loaded;

	@EventListener(ContextRefreshedEvent.class)
	public synchronized void loadInstalledPlugins() {
		if (loaded) {
			return;
		}
		// Set before any work, so a load that failed part way is not retried by a later event.
		loaded = true;
		File directory = directory();
		// listFiles returns null when the directory is absent or is not a directory, and with no
		// home property there is no directory either; both cases load no jars.
		File[] jars = directory == null ? null : directory.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars != null) {
			for (File jar : jars) {
				try {
					PluginDescriptor descriptor = descriptorReader.readDescriptor(jar);
					// If two jars declare the same key, the one read later replaces the earlier,
					// and the order of listFiles is not defined.
					plugins.put(descriptor.getKey(), newPlugin(descriptor, jar, false));
					PluginConfigurationDAO.save(descriptor.getKey(), descriptor.getName(), descriptor.getDetails().getDescription());
				} catch (InvalidPluginException | RuntimeException e) {
					log.error("Plugin file {} cannot be read: {}", jar, e.getMessage());
				}
			}
		}
		Properties state = readState();
		boolean started;
		// Repeats passes until one starts nothing, so a plugin that sits before its requirement in
		// the map order still starts. Example: A requires B and is visited first, so canRun fails;
		// B is started, the pass repeats and A starts. Active plugins are skipped, so every pass
		// that repeats has started at least one plugin.
		do {
			started = false;
			for (Plugin plugin : plugins.values()) {
				if (plugin.getState() != Plugin.PluginState.ACTIVE && !STOPPED.equals(state.getProperty(plugin.getKey()))
						&& canRun(plugin.getPluginDescriptor(), plugin.getKey())) {
					activate(plugin);
					started = true;
				}
			}
		} while (started);
		// Each plugin that is neither running nor stopped by an administrator gets a message that
		// says why it could not start.
		for (Plugin plugin : plugins.values()) {
			if (plugin.getState() != Plugin.PluginState.ACTIVE && !STOPPED.equals(state.getProperty(plugin.getKey()))) {
				plugin.setSystemStartupErrorMessage(startupError(plugin));
				log.warn("Plugin {} did not start: {}", plugin.getKey(), plugin.getSystemStartupErrorMessage());
			}
		}
	}

	/**
	 * @return the installed plugin with this key, or null
	 */
	public Plugin getPlugin(String key) {
		// ConcurrentHashMap.get throws on a null key, so null is answered here.
		return key == null ? null : plugins.get(key);
	}

	public Collection<Plugin> getPlugins() {
		// A snapshot copy, so callers can iterate it while plugins are added or removed.
		return new ArrayList<>(plugins.values());
	}

	public boolean isActive(String key) {
		Plugin plugin = getPlugin(key);
		return plugin != null && plugin.getState() == Plugin.PluginState.ACTIVE;
	}

	/**
	 * Installs a plugin jar and starts it when its licence and requirements allow.
	 */
	public synchronized Plugin installPlugin(File file) throws InvalidPluginException, IOException {
		// The descriptor is read before anything is stored, so a file that is not a plugin throws
		// and changes nothing.
		PluginDescriptor descriptor = descriptorReader.readDescriptor(file);
		// The comparison ignores case and so also matches an equal key: installing a key that is
		// already installed throws, and replacing a jar goes through update.
		for (String key : plugins.keySet()) {
			if (key.equalsIgnoreCase(descriptor.getKey())) {
				throw new PluginKeyConflictException(descriptor.getKey(), key);
			}
		}
		File target = store(descriptor.getKey(), file);
		Plugin plugin = newPlugin(descriptor, target, false);
		plugins.put(descriptor.getKey(), plugin);
		PluginConfigurationDAO.save(descriptor.getKey(), descriptor.getName(), descriptor.getDetails().getDescription());
		// Clears any stop mark left under this key, so the next load starts the new plugin.
		markStopped(descriptor.getKey(), false);
		// When the licence or a mandatory requirement does not resolve, the plugin stays installed
		// but inactive, and no startup message is set here.
		if (canRun(descriptor, descriptor.getKey())) {
			activate(plugin);
		}
		return plugin;
	}

	/**
	 * Registers a plugin that is part of the system itself; it runs always.
	 */
	public Plugin registerBundled(PluginDescriptor descriptor) {
		// If the key is already in the map, that plugin is kept and returned, whether it is
		// bundled or not.
		Plugin plugin = plugins.computeIfAbsent(descriptor.getKey(), key -> newPlugin(descriptor, null, true));
		// Bundled plugins are activated with no licence or requirement check.
		if (plugin.getState() != Plugin.PluginState.ACTIVE) {
			activate(plugin);
		}
		return plugin;
	}

	// used by PluginControl, ModuleAccessor and Analyzer

	Resolution resolve(Requirement requirement) {
		Plugin required = plugins.get(requirement.getId());
		if (required == null) {
			return Resolution.MISSING;
		}
		if (required.getState() != Plugin.PluginState.ACTIVE) {
			return Resolution.INACTIVE;
		}
		// A requirement with no version accepts any installed version. Parts compare in order, and
		// a missing part counts as 0. Example: required 1.4 against installed 1.3.9 compares 3
		// with 4, which gives VERSION_MISMATCH; installed 1.4.0 equals 1.4, which gives RESOLVED.
		if (requirement.getVersion() != null && Version.of(required.getVersion()).compareTo(requirement.getVersion()) < 0) {
			return Resolution.VERSION_MISMATCH;
		}
		return Resolution.RESOLVED;
	}

	Resolution resolveLicense(PluginDescriptor descriptor, String key) {
		return licenseState(descriptor, key).allowsRunning() ? Resolution.RESOLVED : Resolution.UNLICENSED;
	}

	/**
	 * Makes no licence or requirement check itself; callers do that first.
	 */
	void activate(Plugin plugin) {
		List<Module<?>> modules = new ArrayList<>();
		for (ModuleDescriptor module : plugin.getPluginDescriptor().getModules()) {
			Object object = createModuleObject(module);
			if (object == null) {
				log.warn("Plugin {}: module {} has an unknown type {}", plugin.getKey(), module.getKey(), module.getType());
				// A module of unknown type is skipped, and the plugin still starts with the rest
				// of its modules.
				continue;
			}
			// Each module is keyed by its plugin's key together with its own key.
			modules.add(new Module<>(new ModuleKey(plugin.getKey(), module.getKey()), object));
		}
		plugin.activate(modules);
		log.info("Plugin {} started", plugin);
	}

	void start(Plugin plugin) {
		checkChangeable(plugin);
		// Only the licence is checked here; mandatory requirements are not.
		if (resolveLicense(plugin.getPluginDescriptor(), plugin.getKey()) != Resolution.RESOLVED) {
			throw new IllegalStateException("Plugin " + plugin.getKey() + " has no valid licence");
		}
		activate(plugin);
		// The stop mark is cleared only after activation has returned.
		markStopped(plugin.getKey(), false);
	}

	void stop(Plugin plugin) {
		checkChangeable(plugin);
		plugin.deactivate();
		// Recorded so that loadInstalledPlugins leaves this plugin stopped after a restart.
		markStopped(plugin.getKey(), true);
		log.info("Plugin {} stopped", plugin);
	}

	void uninstall(Plugin plugin) throws IOException {
		checkChangeable(plugin);
		plugin.deactivate();
		// The plugin is deactivated before removal, so its modules go away before the map and the
		// jar do.
		plugins.remove(plugin.getKey());
		if (plugin.getFile() != null) {
			Files.deleteIfExists(plugin.getFile().toPath());
		}
		// Drops any stop mark, so a later install with the same key is not treated as stopped.
		markStopped(plugin.getKey(), false);
		PluginConfigurationDAO.delete(plugin.getKey());
		log.info("Plugin {} uninstalled", plugin);
	}

	void update(Plugin plugin, PluginDescriptor descriptor, File file) throws IOException {
		checkChangeable(plugin);
		// Remembered so that a plugin that was inactive or stopped stays inactive after the jar is
		// replaced.
		boolean wasActive = plugin.getState() == Plugin.PluginState.ACTIVE;
		plugin.deactivate();
		File target = store(descriptor.getKey(), file);
		// The copied jar's modification time becomes the plugin's new date.
		plugin.replace(descriptor, target, new Date(target.lastModified()));
		PluginConfigurationDAO.save(descriptor.getKey(), descriptor.getName(), descriptor.getDetails().getDescription());
		if (wasActive) {
			// Only the licence is checked again; requirements are not.
			if (resolveLicense(descriptor, descriptor.getKey()) == Resolution.RESOLVED) {
				activate(plugin);
			} else {
				plugin.setSystemStartupErrorMessage(startupError(plugin));
			}
		}
		log.info("Plugin {} updated", plugin);
	}

	PluginDescriptor readDescriptor(File file) throws InvalidPluginException {
		return descriptorReader.readDescriptor(file);
	}

	private Plugin newPlugin(PluginDescriptor descriptor, File file, boolean bundled) {
		// The Plugin receives a function that works out the current licence state from its
		// descriptor each time it is called; the date is the jar's last-modified time, and bundled
		// plugins have no file and so no date.
		return new Plugin(descriptor, file, bundled, file != null ? new Date(file.lastModified()) : null,
				plugin -> licenseState(plugin.getPluginDescriptor(), plugin.getKey()));
	}

	private LicenseState licenseState(PluginDescriptor descriptor, String key) {
		// A descriptor that needs no licence is NOT_REQUIRED whatever licences are installed; a
		// missing installed licence (null from the service) counts as MISSING.
		if (!descriptor.isLicenseRequired()) {
			return LicenseState.NOT_REQUIRED;
		}
		LicenseState state = licenseService.getLicenseState(key);
		return state != null ? state : LicenseState.MISSING;
	}

	private boolean canRun(PluginDescriptor descriptor, String key) {
		if (resolveLicense(descriptor, key) != Resolution.RESOLVED) {
			return false;
		}
		for (Requirement requirement : descriptor.getRequirements()) {
			// Optional requirements never stop a plugin from running.
			if (requirement.isMandatory() && resolve(requirement) != Resolution.RESOLVED) {
				return false;
			}
		}
		return true;
	}

	private String startupError(Plugin plugin) {
		if (resolveLicense(plugin.getPluginDescriptor(), plugin.getKey()) != Resolution.RESOLVED) {
			// Gives text such as "No valid licence (expired)".
			return "No valid licence (" + licenseState(plugin.getPluginDescriptor(), plugin.getKey()).name().toLowerCase() + ")";
		}
		List<String> unmet = new ArrayList<>();
		// Lists only the mandatory requirements that do not resolve, for example "Required plugins
		// not running: reports (inactive), core (version_mismatch)".
		for (Requirement requirement : plugin.getPluginDescriptor().getRequirements()) {
			Resolution resolution = resolve(requirement);
			if (requirement.isMandatory() && resolution != Resolution.RESOLVED) {
				unmet.add(requirement.getId() + " (" + resolution.name().toLowerCase() + ")");
			}
		}
		return "Required plugins not running: " + String.join(", ", unmet);
	}

	private static Object createModuleObject(ModuleDescriptor module) {
		String label = module.attribute("label");
		// A missing or non-numeric order becomes 0.
		int order = NumberUtils.toInt(module.attribute("order"), 0);
		// A switch on a null String throws, so a missing type is turned into the empty string and
		// falls to default.
		switch (StringUtils.defaultString(module.getType())) {
			case "defaultView":
				return new DefaultView(label, module.attribute("url"));
			case "menuEntry":
				return new MenuEntry(module.getKey(), module.attribute("section"), label, module.attribute("link"), order,
						module.attribute("icon"));
			case "menuItem":
				return new MenuItem(module.getKey(), module.attribute("section"), label, module.attribute("link"), order,
						module.attribute("icon"));
			default:
				return null;
		}
	}

	private static void checkChangeable(Plugin plugin) {
		// Bundled plugins cannot be started, stopped, updated or uninstalled.
		if (plugin.isBundled()) {
			throw new IllegalStateException("Plugin " + plugin.getKey() + " is part of the system and cannot be changed");
		}
	}

	private File store(String key, File file) throws IOException {
		File directory = directory();
		if (directory == null) {
			throw new IOException("No home directory to keep plugins in");
		}
		Files.createDirectories(directory.toPath());
		// Each character other than letters, digits, dot, underscore and hyphen becomes an
		// underscore, for example key "acme reports/v2" gives acme_reports_v2.jar.
		File target = new File(directory, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".jar");
		// Overwrites an existing jar, which is how update replaces a plugin's file.
		Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return target;
	}

	/**
	 * The whole file is read, changed and written back; synchronized so two changes cannot
	 * overwrite each other. Without a home directory nothing is kept.
	 */
	private synchronized void markStopped(String key, boolean stopped) {
		File directory = directory();
		if (directory == null) {
			return;
		}
		Properties state = readState();
		if (stopped) {
			state.setProperty(key, STOPPED);
		} else {
			state.remove(key);
		}
		try {
			Files.createDirectories(directory.toPath());
			try (OutputStream os = new FileOutputStream(new File(directory, STATE_FILE))) {
				state.store(os, "plugins stopped by an administrator");
			}
		} catch (IOException e) {
			log.error("Plugin states cannot be written: {}", e.getMessage());
		}
	}

	private static Properties readState() {
		Properties state = new Properties();
		File directory = directory();
		File file = directory == null ? null : new File(directory, STATE_FILE);
		// With no state file the result is empty, so no plugin counts as stopped.
		if (file != null && file.isFile()) {
			try (InputStream is = new FileInputStream(file)) {
				state.load(is);
			} catch (IOException e) {
				log.error("Plugin states cannot be read: {}", e.getMessage());
			}
		}
		return state;
	}

	private static File directory() {
		// Null when the home system property is not set; the callers then skip or refuse file
		// work.
		String home = System.getProperty("plusworkflow.home");
		return home == null ? null : new File(home, PLUGINS_DIRECTORY);
	}
}
