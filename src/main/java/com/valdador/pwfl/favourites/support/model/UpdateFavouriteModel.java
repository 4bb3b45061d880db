package com.valdador.pwfl.favourites.support.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A favourite as the editor sends it (id null for a new one).
 */
@Getter
@Setter
@NoArgsConstructor
public class UpdateFavouriteModel {

	private Long id;
	private Long set;
	private String name;
	private String type;
	private String parameter;
	private boolean counted;
	private DisplayNameMode displayNameMode;
	private Integer position;
}
