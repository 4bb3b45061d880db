/*
 * Holds a favourites set for the editor together with its favourites, a list that starts empty
 * rather than null.
 */
package com.valdador.pwfl.favourites.support.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A favourites set for the favourites editor.
 */
@Getter
@Setter
@NoArgsConstructor
public class FavouritesSetModel {

	private Long id;
	private String name;
	private String description;
	private List<FavouriteModel> favourites = new ArrayList<>();
}
