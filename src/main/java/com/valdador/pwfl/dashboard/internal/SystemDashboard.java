/*
 * Holds one system dashboard with a fixed id, name and description, plus a gadget list that code
 * in this package fills through addGadget. getGadgets returns a new array on each call, so callers
 * cannot change the list through it.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.Gadget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dashboard that the system defines (SystemDashboardDefinition), as one user sees it.
 */
public class SystemDashboard implements Dashboard {

	private final String id;

	private final String name;

	private final String description;

	private final List<SystemDashboardGadget> gadgets = new ArrayList<>();

	SystemDashboard(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public SystemDashboardGadget[] getGadgets() {
		return gadgets.toArray(new SystemDashboardGadget[0]);
	}

	@Override
	public Gadget getGadget(Serializable id) {
		if (id == null) {
			return null;
		}
		for (SystemDashboardGadget gadget : gadgets) {
			// Ids are compared as strings, so any Serializable whose toString equals a gadget's id
			// finds that gadget.
			if (gadget.getId().equals(id.toString())) {
				return gadget;
			}
		}
		return null;
	}

	void addGadget(SystemDashboardGadget gadget) {
		gadgets.add(gadget);
	}
}
