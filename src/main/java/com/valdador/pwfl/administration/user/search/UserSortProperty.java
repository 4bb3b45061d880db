package com.valdador.pwfl.administration.user.search;

/**
 * Properties a user list may be sorted by.
 */
public enum UserSortProperty {
	USERNAME("userName"),
	FIRSTNAME("firstName"),
	LASTNAME("lastName"),
	NUMBER("number"),
	EMAIL("email");

	private final String property;

	UserSortProperty(String property) {
		this.property = property;
	}

	public String getProperty() {
		return property;
	}
}
