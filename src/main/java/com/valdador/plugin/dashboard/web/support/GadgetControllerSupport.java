package com.valdador.plugin.dashboard.web.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the controllers that feed gadget bodies.
 */
public abstract class GadgetControllerSupport {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
}
