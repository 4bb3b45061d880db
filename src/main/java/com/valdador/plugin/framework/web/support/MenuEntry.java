package com.valdador.plugin.framework.web.support;

/**
 * An entry that a plugin adds to a menu section of the system (main menu, account or configuration tabs).
 */
public class MenuEntry {

	private final String key;

	private final String section;

	private final String label;

	private final String linkPath;

	private final int order;

	private final String iconName;

	public MenuEntry(String key, String section, String label, String linkPath, int order, String iconName) {
		this.key = key;
		this.section = section;
		this.label = label;
		this.linkPath = linkPath;
		this.order = order;
		this.iconName = iconName;
	}

	/**
	 * Entries from plugin descriptors carry no condition, so they are always shown.
	 */
	public boolean meetsCondition() {
		return true;
	}

	public String getKey() {
		return key;
	}

	public String getSection() {
		return section;
	}

	public String getLabel() {
		return label;
	}

	public String getLinkPath() {
		return linkPath;
	}

	public int getOrder() {
		return order;
	}

	public String getIconName() {
		return iconName;
	}
}
