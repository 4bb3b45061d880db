/*
 * Holds one favourite of a set as the favourites editor reads it: the set's id, its position, and
 * the type description resolved for display next to the raw type.
 */
package com.valdador.pwfl.favourites.support.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A favourite of a set for the favourites editor.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FavouriteModel {

	private Long id;
	private Long set;
	private String name;
	private String type;
	private String typeDescription;
	private String parameter;
	private boolean counted;
	private DisplayNameMode displayNameMode;
	private Integer position;
}
