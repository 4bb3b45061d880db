/*
 * Registers the bundled dashboard plugin with the plugin framework and then adds eight gadget
 * definitions to the registry, each under the plugin's key. Because of @Lazy(false), Spring builds
 * the bean eagerly, injects both fields and then calls register once, so the definitions exist
 * from context start.
 */
package com.valdador.plugin.dashboard;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.dashboard.gadget.properties.BooleanProperty;
import com.valdador.plugin.dashboard.gadget.properties.TextProperty;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.config.PluginDetails;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The dashboard plugin, bundled with the system: it registers itself with the plugin framework and offers the
 * system's gadgets, whose bodies are the Gadget*.do pages. Made at start, so that the gadgets are there before a
 * dashboard asks for them.
 */
@Component
@Lazy(false)
public class DashboardPlugin {

	public static final String KEY = "com.valdador.plugin-dashboard";

	/**
	 * Each constant is KEY, a colon and a gadget key passed to gadget, e.g.
	 * com.valdador.plugin-dashboard:views-gadget; the other four gadgets have no constant here.
	 */
	public static final String INTRODUCTION_GADGET = KEY + ":introduction-gadget";
	public static final String VIEWS_GADGET = KEY + ":views-gadget";
	public static final String MOST_USED_GADGET = KEY + ":most-used-gadget";
	public static final String LAST_ACTIVITY_GADGET = KEY + ":last-activity-gadget";

	@Autowired
	private PluginFramework pluginFramework;

	@Autowired
	private GadgetDefinitionRegistry registry;

	@PostConstruct
	public void register() {
		// The plugin is registered before any of its gadget definitions.
		pluginFramework.registerBundled(new PluginDescriptor(KEY, "Dashboards", "1.0",
				new PluginDetails("Dashboards with gadgets", "Valdador"), false, Collections.emptyList(),
				Collections.emptyList()));
		gadget("introduction-gadget", "Introduction", "How to arrange a dashboard", "GadgetsIntroduction.do", 4);
		// Gadgets with properties pass them after the width; the introduction gadget passes none
		// and gets an empty list.
		gadget("views-gadget", "View", "The processes of a view", "GadgetViews.do", 6,
				new TextProperty("viewId", "View", null));
		gadget("user-activity-gadget", "Tasks", "The user's tasks", "GadgetUserActivity.do", 6);
		gadget("most-used-gadget", "Most used", "The pages the user opens most", "GadgetMostUsed.do", 4,
				new TextProperty("limit", "Number of tiles", "8"));
		gadget("last-activity-gadget", "Last activity", "What the user did lately", "GadgetsLastActivity.do", 4,
				new TextProperty("periodDays", "Days", "7"));
		gadget("dashboard-list-gadget", "Dashboards", "The dashboards available to the user", "GadgetsDashboardList.do", 4);
		gadget("favourites-gadget", "Favourites", "A set of favourites", "GadgetFavourites.do", 4,
				new TextProperty("favouritesSetId", "Favourites set", null));
		// The tile gadget, width 2, is the only one with boolean properties; its three
		// BooleanProperty entries pass Boolean.FALSE.
		gadget("tile-gadget", "Tile", "One favourite as a tile", "GadgetTile.do", 2,
				new TextProperty("type", "Type", null),
				new TextProperty("name", "Name", null),
				new BooleanProperty("counted", "Show count", Boolean.FALSE),
				new BooleanProperty("newWindow", "Open in a new window", Boolean.FALSE),
				new TextProperty("parameter", "Parameter", null),
				new BooleanProperty("hasCustomName", "Own name", Boolean.FALSE),
				new TextProperty("theme", "Theme", null),
				new TextProperty("tileColor", "Colour", null),
				new TextProperty("icon", "Icon", null));
	}

	/**
	 * Wraps one definition: KEY as the plugin key, then the given key, name, description, page,
	 * width and properties, with null as the last argument.
	 */
	private void gadget(String key, String name, String description, String url, int width, Property<?>... properties) {
		// Arrays.asList gives a fixed-size list backed by the varargs array, so adding to it later
		// throws UnsupportedOperationException.
		List<Property<?>> list = Arrays.asList(properties);
		registry.register(new GadgetDefinition(KEY, key, name, description, url, width, list, null));
	}
}
