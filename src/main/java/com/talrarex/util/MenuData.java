package com.talrarex.util;

import org.springframework.core.Ordered;

/**
 * One tab of the main menu: link path, label, icon name and order (lower shows first).
 */
public class MenuData implements Ordered {

	private final String id;
	private final String path;
	private final String name;
	private final int order;
	private final String icon;

	public MenuData(String id, String path, String name, int order, String icon) {
		this.id = id;
		this.path = path;
		this.name = name;
		this.order = order;
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	@Override
	public int getOrder() {
		return order;
	}

	public String getIcon() {
		return icon;
	}
}
