/*
 * Holds the built-in system dashboards as fixed data: which dashboards exist, which right gates
 * each and which gadgets each shows, in order. SystemDashboardServiceImpl reads this list to
 * filter by rights and to build each dashboard for a user.
 */
package com.valdador.pwfl.dashboard.internal;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.valdador.plugin.dashboard.DashboardPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dashboard that the system defines: its id, the message keys of its name and description, the right a user needs
 * to see it (null: every user) and its gadgets.
 */
final class SystemDashboardDefinition {

	/**
	 * A gadget's position in its list gives its id and layout order (start-1 to start-3, views-1),
	 * so reordering a list moves stored user values to another gadget. The three start widths of 4
	 * add up to 12, which is the width of the single views gadget.
	 */
	static final List<SystemDashboardDefinition> BUILT_IN = Collections.unmodifiableList(Arrays.asList(
			new SystemDashboardDefinition("start", "dashboard.label", null, null, Arrays.asList(
					new GadgetSpec(DashboardPlugin.INTRODUCTION_GADGET, 4, Collections.emptyMap()),
					new GadgetSpec(DashboardPlugin.MOST_USED_GADGET, 4, Collections.emptyMap()),
					new GadgetSpec(DashboardPlugin.LAST_ACTIVITY_GADGET, 4, Collections.emptyMap()))),
			new SystemDashboardDefinition("views", "Widoki", null, RightTreeBuilder.builder().system().views().build(),
					Arrays.asList(new GadgetSpec(DashboardPlugin.VIEWS_GADGET, 12, Collections.emptyMap())))));

	final String id;

	final String nameKey;

	final String descriptionKey;

	final String right;

	final List<GadgetSpec> gadgets;

	private SystemDashboardDefinition(String id, String nameKey, String descriptionKey, String right, List<GadgetSpec> gadgets) {
		this.id = id;
		this.nameKey = nameKey;
		this.descriptionKey = descriptionKey;
		this.right = right;
		this.gadgets = gadgets;
	}

	static final class GadgetSpec {

		final String key;

		final int width;

		final Map<String, String> properties;

		GadgetSpec(String key, int width, Map<String, String> properties) {
			this.key = key;
			this.width = width;
			this.properties = new LinkedHashMap<>(properties);
		}
	}
}
