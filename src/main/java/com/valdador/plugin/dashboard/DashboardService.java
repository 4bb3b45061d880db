package com.valdador.plugin.dashboard;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

/**
 * User dashboards: creation, gadgets, layout and the default dashboards of users and groups. Changes of a dashboard
 * are allowed to its owner and to administrators (UnauthorizedException otherwise).
 */
public interface DashboardService {

	/**
	 * @return the user dashboard, or null
	 */
	Dashboard getDashboard(Long id);

	/**
	 * @throws com.valdador.pwfl.dashboard.exception.DashboardNotFoundException when there is none
	 */
	Dashboard getRequiredDashboard(Long id);

	/**
	 * Creates an empty dashboard owned by the user.
	 *
	 * @throws com.valdador.pwfl.dashboard.exception.DashboardAlreadyExistsException when the user has one of the name
	 */
	Dashboard createDashboard(User owner, String name, String description, String abbreviation, String color);

	/**
	 * Creates an empty dashboard owned by the logged-in user.
	 */
	Dashboard createDashboard(String name, String description, String abbreviation, String color);

	/**
	 * Copies the gadgets of the source dashboard (layout and property values) to the target dashboard.
	 */
	void importGadgets(Dashboard target, Dashboard source);

	/**
	 * Adds a gadget of the definition with the complete key at the end of the dashboard; the caller stores it with
	 * updateDashboard.
	 */
	Gadget addGadget(Dashboard dashboard, String gadgetKey);

	void removeGadget(Dashboard dashboard, Long gadgetId);

	/**
	 * Stores the dashboard with its gadgets, their layout and their property values.
	 */
	void updateDashboard(Dashboard dashboard);

	void deleteDashboard(Long id);

	/**
	 * @return the gadget of a user dashboard, or null
	 */
	Gadget getGadget(Long id);

	/**
	 * @return the user's default dashboard, else the default of one of the user's groups, or null
	 */
	Dashboard getDefaultDashboard(User user);

	Dashboard getDefaultDashboard(UserGroup group);

	void setUserDefaultDashboard(User user, Dashboard dashboard);

	void setGroupDefaultDashboard(UserGroup group, Dashboard dashboard);

	/**
	 * @return the name or description of the user dashboard in the current locale's language
	 */
	String getUserDashboardTranslation(Long id, TranslatedFieldType fieldType);
}
