/*
 * Turns a plugin jar into a PluginDescriptor. It opens the jar, loads plugin.properties as UTF-8,
 * insists on key and version, and parses the requires list and the module.* properties into
 * Requirement and ModuleDescriptor lists. Any failure to open the jar or read the entry becomes
 * InvalidPluginException.
 */
package com.valdador.plugin.framework.config;

import com.valdador.plugin.framework.Version;
import com.valdador.plugin.framework.requirements.Requirement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Reads the descriptor of a plugin jar: the properties file plugin.properties at the jar's root with
 * key, name, version, description, author, license (true when the plugin needs a licence),
 * requires (comma-separated "key[:lowestVersion][?]", "?" for an optional one) and
 * module.&lt;moduleKey&gt;.&lt;attribute&gt; lines (attribute type: defaultView, menuEntry or menuItem).
 */
@Component
public class PluginDescriptorReader {

	public static final String DESCRIPTOR = "plugin.properties";

	public PluginDescriptor readDescriptor(File file) throws InvalidPluginException {
		Properties properties = new Properties();
		// The jar is closed when the block ends; a file that is not a zip fails with an
		// IOException and is reported as not a plugin.
		try (JarFile jar = new JarFile(file)) {
			ZipEntry entry = jar.getEntry(DESCRIPTOR);
			if (entry == null) {
				throw new InvalidPluginException("The file has no " + DESCRIPTOR);
			}
			try (InputStream is = jar.getInputStream(entry)) {
				// Properties.load on a stream reads ISO-8859-1, so a UTF-8 reader is used to read
				// non-Latin text as written.
				properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new InvalidPluginException("The file is not a plugin jar", e);
		}
		// A blank key or version counts as missing.
		String key = StringUtils.trimToNull(properties.getProperty("key"));
		String version = StringUtils.trimToNull(properties.getProperty("version"));
		if (key == null || version == null) {
			throw new InvalidPluginException(DESCRIPTOR + " lacks key or version");
		}
		// A blank name falls back to the key. The licence flag is true only for "true" in any
		// case; a missing or other value means no licence is needed.
		return new PluginDescriptor(key, StringUtils.defaultIfBlank(properties.getProperty("name"), key), version,
				new PluginDetails(properties.getProperty("description"), properties.getProperty("author")),
				Boolean.parseBoolean(StringUtils.trim(properties.getProperty("license"))),
				readRequirements(properties.getProperty("requires")), readModules(properties));
	}

	private static List<Requirement> readRequirements(String value) {
		List<Requirement> requirements = new ArrayList<>();
		if (StringUtils.isBlank(value)) {
			return requirements;
		}
		// Example: "core:2.1, reports?, charts:1.0?" gives core with lowest version 2.1
		// (mandatory), reports with any version (optional) and charts with lowest version 1.0
		// (optional). Empty items, such as one after a trailing comma, are skipped.
		for (String item : value.split(",")) {
			String text = item.trim();
			if (text.isEmpty()) {
				continue;
			}
			boolean mandatory = !text.endsWith("?");
			text = StringUtils.removeEnd(text, "?");
			// The limit of 2 keeps everything after the first colon as version text; "core:" gives
			// a blank version, which Version.of turns into null, meaning any version.
			String[] parts = text.split(":", 2);
			requirements.add(new Requirement(parts[0].trim(), parts.length > 1 ? Version.of(parts[1]) : null, mandatory));
		}
		return requirements;
	}

	private static List<ModuleDescriptor> readModules(Properties properties) {
		// A TreeMap sorts the modules by key, so their order does not depend on the order of the
		// properties.
		Map<String, Map<String, String>> modules = new TreeMap<>();
		for (String name : properties.stringPropertyNames()) {
			if (!name.startsWith("module.")) {
				continue;
			}
			String rest = name.substring("module.".length());
			// Splits at the last dot, so a module key may itself contain dots:
			// module.menu.main.label gives module "menu.main" with attribute "label". A name with
			// no dot, or with an empty module key such as module..x, is skipped.
			int dot = rest.lastIndexOf('.');
			if (dot <= 0) {
				continue;
			}
			modules.computeIfAbsent(rest.substring(0, dot), k -> new LinkedHashMap<>())
					.put(rest.substring(dot + 1), properties.getProperty(name).trim());
		}
		List<ModuleDescriptor> result = new ArrayList<>();
		// The type comes from the type attribute and is null when that is absent; the framework
		// then skips the module as unknown.
		modules.forEach((key, attributes) -> result.add(new ModuleDescriptor(key, attributes.get("type"), attributes)));
		return result;
	}
}
