package com.valdador.plugin.framework.web.support;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one page menu.
 */
public class Menu {

	private final List<MenuItem> items;

	public Menu(List<MenuItem> items) {
		this.items = items;
	}

	/**
	 * @return the items to show for the given page context; items from plugin descriptors carry no conditions, so
	 *         all of them are kept
	 */
	public Menu applyConditions(Section section) {
		return new Menu(new ArrayList<>(items));
	}

	public List<MenuItem> getItems() {
		return items;
	}
}
