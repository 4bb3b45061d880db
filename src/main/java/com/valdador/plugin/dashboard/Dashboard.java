package com.valdador.plugin.dashboard;

import java.io.Serializable;

/**
 * A dashboard: a named page of gadgets. A user dashboard is stored and owned by a user; a system dashboard is defined
 * by the system and shown to the users whose rights allow it.
 */
public interface Dashboard {

	String getName();

	String getDescription();

	/**
	 * @return the gadgets by their layout order
	 */
	Gadget[] getGadgets();

	/**
	 * @return the gadget of this dashboard with the id, or null
	 */
	Gadget getGadget(Serializable id);
}
