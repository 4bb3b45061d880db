/*
 * Mutable holder pairing a UserSortProperty with a SortDirection, with no logic of its own. Either
 * field may be null: the no-argument constructor leaves both unset and the setters accept any
 * value, so readers decide how null is treated.
 */
package com.valdador.pwfl.administration.user.search;

import com.valdador.pwfl.search.SortDirection;

/**
 * Order of a user list: property and direction (ascending when not set).
 */
public class UserSorter {

	private UserSortProperty property;
	private SortDirection direction;

	public UserSorter() {
	}

	public UserSorter(UserSortProperty property, SortDirection direction) {
		this.property = property;
		this.direction = direction;
	}

	public UserSortProperty getProperty() {
		return property;
	}

	public void setProperty(UserSortProperty property) {
		this.property = property;
	}

	public SortDirection getDirection() {
		return direction;
	}

	public void setDirection(SortDirection direction) {
		this.direction = direction;
	}
}
