package com.valdador.pwfl.dashboard.support;

import org.springframework.stereotype.Component;

/**
 * The logged-in user of the current request as the dashboard code needs it: the User with its groups (dashboards are
 * shared to users and groups). The name comes from the session, as in com.valdador.pwfl.administration.user.UserContext.
 */
@Component
public class UserContext {

	// getUser() (the User named by the session, loaded with its groups through UserService) is added when User and
	// UserService exist.
}
