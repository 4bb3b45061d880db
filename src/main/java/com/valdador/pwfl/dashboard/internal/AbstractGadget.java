/*
 * Gives a gadget its name, description, page, plugin, validator and properties from the
 * GadgetDefinition registered under its key, fetched again through the Spring context on each
 * call. Subclasses supply the key, id and stored raw property strings. getProperties builds the
 * property objects once from the definition and fills them from those strings, and
 * currentRawValues reads them back for saving or copying. A key with no definition falls back to
 * the key as the name and null for the rest.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.GadgetPropertyValidator;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.util.SpringContext;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What user and system gadgets share: the texts, page and properties come from the gadget's definition; the stored
 * raw values are laid over the definition's defaults.
 */
public abstract class AbstractGadget implements Gadget {

	private static final Logger log = LoggerFactory.getLogger(AbstractGadget.class);

	/**
	 * Null until getProperties first runs, then reused. Being transient, it is left out of Java
	 * serialization and rebuilt on the next call.
	 */
	private transient Map<String, Property<?>> properties;

	/**
	 * @return the stored raw property values by name
	 */
	protected abstract Map<String, String> getRawProperties();

	protected GadgetDefinition getDefinition() {
		return SpringContext.getBean(GadgetDefinitionRegistry.class).get(getKey());
	}

	@Override
	public String getName() {
		GadgetDefinition definition = getDefinition();
		return definition != null ? definition.getName() : getKey();
	}

	@Override
	public String getDescription() {
		GadgetDefinition definition = getDefinition();
		return definition != null ? definition.getDescription() : null;
	}

	@Override
	public String getUrl() {
		GadgetDefinition definition = getDefinition();
		return definition != null ? definition.getUrl() : null;
	}

	@Override
	public Plugin getPlugin() {
		GadgetDefinition definition = getDefinition();
		return definition != null ? definition.getPlugin() : null;
	}

	@Override
	public Class<GadgetPropertyValidator> getPropertyValidatorClass() {
		GadgetDefinition definition = getDefinition();
		return definition != null ? definition.getPropertyValidatorClass() : null;
	}

	@Override
	public Map<String, Property<?>> getProperties() {
		if (properties == null) {
			GadgetDefinition definition = getDefinition();
			// Without a definition the gadget has no properties. Stored raw values with no
			// matching property are ignored here.
			Map<String, Property<?>> created = definition != null ? definition.createProperties() : new LinkedHashMap<>();
			Map<String, String> raw = getRawProperties();
			for (Property<?> property : created.values()) {
				// Only names the definition declares are filled; any property without a stored
				// value keeps the definition's default.
				if (raw != null && raw.containsKey(property.getName())) {
					try {
						property.setRawValue(raw.get(property.getName()));
					} catch (RuntimeException e) {
						log.warn("Stored value of property {} of gadget {} is not valid: {}", property.getName(), getId(),
								e.getMessage());
					}
				}
			}
			properties = created;
		}
		return properties;
	}

	@Override
	public <P extends Property<?>> P getProperty(String name, Class<P> type) {
		Property<?> property = getProperties().get(name);
		// A missing name and a property of another class both give null.
		return type.isInstance(property) ? type.cast(property) : null;
	}

	/**
	 * @return the stored raw values with the current values of the properties laid over them (null: no value)
	 */
	Map<String, String> currentRawValues() {
		Map<String, String> values = new LinkedHashMap<>();
		Map<String, String> raw = getRawProperties();
		if (raw != null) {
			values.putAll(raw);
		}
		// If getProperties never ran, the stored values are returned unchanged. Otherwise each
		// property's raw value, even null, replaces the stored one: stored {a=1, b=2} with
		// property a now null gives {a=null, b=2}.
		if (properties != null) {
			for (Property<?> property : properties.values()) {
				values.put(property.getName(), property.getRawValue());
			}
		}
		return values;
	}

	@Override
	public String toString() {
		return getKey() + "#" + getId();
	}
}
