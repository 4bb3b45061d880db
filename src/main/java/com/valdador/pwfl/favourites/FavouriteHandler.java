package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.favourites.view.support.TileDto;

import java.util.List;

/**
 * A type of favourite: the favourites of the type that the logged-in user can add, and their renderers.
 */
public interface FavouriteHandler {

	String getType();

	/**
	 * @return the description of the type
	 */
	String getDescription();

	/**
	 * @return the favourites of the type the logged-in user can add
	 */
	List<Definition> getDefinitions();

	/**
	 * @return the definition of the favourite with the parameter, or null
	 */
	Definition getDefinition(String parameter);

	FavouritesRenderer getRenderer(FavouriteElement favourite);

	FavouritesRenderer getTileRenderer(TileDto tile);
}
