/*
 * Checks whether a user has a mail address that can be used.
 */
package com.valdador.pwfl.workflow;

import com.valdador.pwfl.administration.user.User;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Mail-related checks on users.
 */
@Service
public class EmailSupportServiceImpl {

	public boolean hasEmailAddress(User user) {
		// A null user, or an address that is null, empty or only whitespace, gives false.
		return user != null && StringUtils.isNotBlank(user.getEmail());
	}
}
