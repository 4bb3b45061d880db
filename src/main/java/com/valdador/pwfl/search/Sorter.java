package com.valdador.pwfl.search;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Names the property a result list is ordered by and the direction. A blank property means no ordering; a missing
 * direction is read as ascending by the finders.
 */
@Getter
@Setter
@NoArgsConstructor
public class Sorter {

	private String property;
	private SortDirection direction;

	public Sorter(String property) {
		this(property, SortDirection.ASC);
	}

	public Sorter(String property, SortDirection direction) {
		this.property = property;
		this.direction = direction;
	}
}
