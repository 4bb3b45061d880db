package com.valdador.pwfl.favourites.support;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The logged-in user for the favourites code.
 */
@Component
public class UserHelper {

	@Autowired
	private UserService userService;

	/**
	 * @return the logged-in user, or null when no user is logged in
	 */
	public User getUser() {
		String name = UserContext.current().name();
		return name == null ? null : userService.getUser(name);
	}
}
