package com.talrarex.util;

import org.springframework.core.Ordered;

import lombok.Getter;

/**
 * A tab of a tabbed menu page: its key, shown label, the page it opens and its place among the tabs.
 */
@Getter
public class TabMenuData implements Ordered {

	private final String key;
	private final String label;
	private final String linkPath;
	private final int order;

	public TabMenuData(String key, String label, String linkPath, int order) {
		this.key = key;
		this.label = label;
		this.linkPath = linkPath;
		this.order = order;
	}
}
