package com.valdador.plugin.framework.web.support;

/**
 * An action that a plugin adds to a page menu (e.g. the menu over search results or a process history); written to
 * the page as JSON.
 */
public class MenuItem {

	private final String key;

	private final String menu;

	private final String label;

	private final String link;

	private final int order;

	private final String icon;

	public MenuItem(String key, String menu, String label, String link, int order, String icon) {
		this.key = key;
		this.menu = menu;
		this.label = label;
		this.link = link;
		this.order = order;
		this.icon = icon;
	}

	public String getKey() {
		return key;
	}

	public String getMenu() {
		return menu;
	}

	public String getLabel() {
		return label;
	}

	public String getLink() {
		return link;
	}

	public int getOrder() {
		return order;
	}

	public String getIcon() {
		return icon;
	}
}
