/*
 * Immutable copy of a user's id, names, e-mail and number, taken from a User when it is built; it
 * holds no reference to the User, so it can be cached and read outside a Hibernate session, and
 * later changes to the User do not reach it.
 */
package com.valdador.pwfl.administration.user;

import lombok.Getter;

/**
 * Plain, cacheable data of a user (no Hibernate state).
 */
@Getter
public class UserInfo {

	private final Long objectId;
	private final String userName;
	private final String firstName;
	private final String lastName;
	private final String fullName;
	private final String email;
	private final String number;
	/**
	 * Supplied by the caller, not read from the User.
	 */
	private final boolean anonymous;

	private UserInfo(User user, boolean anonymous) {
		this.objectId = user.getObjectId();
		this.userName = user.getUserName();
		this.firstName = user.getFirstName();
		this.lastName = user.getLastName();
		this.fullName = user.getFullName();
		this.email = user.getEmail();
		this.number = user.getNumber();
		this.anonymous = anonymous;
	}

	// null for no user
	public static UserInfo of(User user, boolean anonymous) {
		return user == null ? null : new UserInfo(user, anonymous);
	}
}
