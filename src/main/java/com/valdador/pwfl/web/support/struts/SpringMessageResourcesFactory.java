package com.valdador.pwfl.web.support.struts;

import com.valdador.pwfl.util.SpringContext;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

/**
 * Struts factory (struts-config message-resources factory="...") that builds SpringMessageResources over the
 * application context's message source, so Struts pages read the same texts as the rest of the program.
 */
public class SpringMessageResourcesFactory extends MessageResourcesFactory {

	private static final long serialVersionUID = 1L;

	@Override
	public MessageResources createResources(String config) {
		return new SpringMessageResources(SpringContext.getInstance(), this, config, getReturnNull());
	}
}
