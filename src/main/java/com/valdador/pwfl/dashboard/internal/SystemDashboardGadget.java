package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.gadget.Layout;

import java.util.Map;

/**
 * A gadget of a system dashboard with the property values of one user (the definition's values, overlaid with those
 * the user stored). Its id is "&lt;dashboard id&gt;-&lt;number&gt;".
 */
public class SystemDashboardGadget extends AbstractGadget {

	private final String id;

	private final String key;

	private final Layout layout;

	private final SystemDashboard dashboard;

	private final Map<String, String> rawProperties;

	SystemDashboardGadget(String id, String key, Layout layout, SystemDashboard dashboard, Map<String, String> rawProperties) {
		this.id = id;
		this.key = key;
		this.layout = layout;
		this.dashboard = dashboard;
		this.rawProperties = rawProperties;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Layout getLayout() {
		return layout;
	}

	@Override
	public SystemDashboard getDashboard() {
		return dashboard;
	}

	@Override
	protected Map<String, String> getRawProperties() {
		return rawProperties;
	}
}
