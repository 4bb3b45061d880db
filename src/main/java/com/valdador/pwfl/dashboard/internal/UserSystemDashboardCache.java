package com.valdador.pwfl.dashboard.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * The ids of the system dashboards that each user may see (the rights check is costly). A change of the system
 * rights of a user, or of a group, must invalidate the entries concerned.
 */
@Component
public class UserSystemDashboardCache {

	private final Map<String, List<String>> dashboardIds = new ConcurrentHashMap<>();

	List<String> get(String userName, Function<String, List<String>> loader) {
		return dashboardIds.computeIfAbsent(userName, loader);
	}

	/**
	 * @param resource the name of a user, or of a group (then all users are concerned)
	 */
	public void invalidateForResource(String resource, boolean isGroup) {
		if (isGroup || resource == null) {
			dashboardIds.clear();
		} else {
			dashboardIds.remove(resource);
		}
	}
}
