package com.valdador.plugin.dashboard.web;

/**
 * The gadget body pages: Gadgets.do puts the shown gadget into the request under GADGE_ATTRIBUTE and includes the
 * gadget's page, whose action reads it from there.
 */
public final class GadgetViewController {

	public static final String GADGE_ATTRIBUTE = "com.valdador.plugin.dashboard.gadget";

	private GadgetViewController() {
	}
}
