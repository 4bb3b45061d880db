package com.valdador.plugin.dashboard;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;

import java.util.List;
import java.util.Optional;

/**
 * The dashboards that the system defines. Each user sees those that the user's rights allow, with the gadget
 * property values the user stored.
 */
public interface SystemDashboardService {

	List<SystemDashboard> getSystemDashboards();

	List<SystemDashboard> getSystemDashboardsForUser(User user);

	/**
	 * @throws com.valdador.pwfl.dashboard.exception.DashboardNotFoundException when the user may not see it
	 */
	SystemDashboard getSystemDashboardForUser(String id, User user);

	Optional<SystemDashboardGadget> findGadgetForUser(User user, String gadgetId);

	/**
	 * Stores the gadget's property values as the user's own.
	 */
	void updateSystemGadgetProperties(User user, SystemDashboardGadget gadget);
}
