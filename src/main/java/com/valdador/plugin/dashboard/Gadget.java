package com.valdador.plugin.dashboard;

import com.valdador.plugin.dashboard.gadget.GadgetPropertyValidator;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Plugin;

import java.io.Serializable;
import java.util.Map;

/**
 * A gadget placed on a dashboard: an instance of a gadget definition (its key is the definition's complete key
 * "pluginKey:gadgetKey") with its own layout and property values.
 */
public interface Gadget {

	Serializable getId();

	String getKey();

	String getName();

	String getDescription();

	/**
	 * @return the page that shows the gadget's body
	 */
	String getUrl();

	Layout getLayout();

	/**
	 * @return the plugin that defines the gadget, or null when it is not installed
	 */
	Plugin getPlugin();

	/**
	 * @return the properties by name; changes of their values are stored when the dashboard is updated
	 */
	Map<String, Property<?>> getProperties();

	/**
	 * @return the property with the name, or null when the gadget has none of this type
	 */
	<P extends Property<?>> P getProperty(String name, Class<P> type);

	/**
	 * @return the class that checks the gadget's property values, or null
	 */
	Class<GadgetPropertyValidator> getPropertyValidatorClass();

	Dashboard getDashboard();
}
