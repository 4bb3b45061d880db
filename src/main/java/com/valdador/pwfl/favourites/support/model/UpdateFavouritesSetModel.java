package com.valdador.pwfl.favourites.support.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A favourites set with all its favourites as the editor sends it.
 */
@Getter
@Setter
@NoArgsConstructor
public class UpdateFavouritesSetModel {

	private String name;
	private String description;
	private List<UpdateFavouriteModel> favourites = new ArrayList<>();
}
