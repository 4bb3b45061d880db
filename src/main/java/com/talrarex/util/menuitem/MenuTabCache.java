package com.talrarex.util.menuitem;

import com.talrarex.util.MenuData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The main menu tabs of each user, built once by MenuTabFactory (tabs the user may not see left
 * out) and kept until cleared.
 */
public class MenuTabCache {

	private static final Map<String, List<MenuData>> tabs = new ConcurrentHashMap<String, List<MenuData>>();

	private MenuTabCache() {
	}

	public static List<MenuData> get(String username) {
		if (username == null) {
			return Collections.emptyList();
		}
		List<MenuData> userTabs = tabs.get(username);
		if (userTabs == null) {
			userTabs = Collections.unmodifiableList(new ArrayList<MenuData>(MenuTabFactory.getMenuItems(username).stream()
					.filter(Objects::nonNull).collect(Collectors.toList())));
			tabs.put(username, userTabs);
		}
		return userTabs;
	}

	public static void clear(String username) {
		if (username != null) {
			tabs.remove(username);
		}
	}
}
