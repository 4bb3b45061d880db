package com.valdador.pwfl.dashboard.support;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The logged-in user of the current request as the dashboard code needs it: the User with its groups (dashboards are
 * shared to users and groups). The name comes from the session, as in com.valdador.pwfl.administration.user.UserContext.
 */
@Component
public class UserContext {

	@Autowired
	private UserService userService;

	/**
	 * @return the logged-in user with its groups, or null when no user is logged in
	 */
	public User getUser() {
		String name = com.valdador.pwfl.administration.user.UserContext.current().name();
		return name == null ? null : userService.getUser(name, "groups");
	}
}
