package com.valdador.plugin.framework.web.support;

/**
 * The context of a page menu (what the page shows), named by the menu's key; menus are built against it.
 */
public class Section {

	private final String key;

	public Section(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
