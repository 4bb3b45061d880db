/*
 * Lets the user add any address as a favourite: the parameter is the link itself. Definitions,
 * element renderers and tile renderers all fall back to the fixed "Link" text or to the address
 * when a name is blank. None of them has a count.
 */
package com.valdador.pwfl.favourites.handler;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouriteHandler;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.favourites.view.support.TileDto;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A link as a favourite: the parameter is the address, which the user gives.
 */
public class LinkFavouriteHandler implements FavouriteHandler {

	public static final String TYPE = "link";

	private static final String DESCRIPTION = "Link";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public List<Definition> getDefinitions() {
		// One definition with a null parameter, named and described "Link", for the user to fill
		// in an address.
		return Collections.singletonList(new Definition(TYPE, null, true, DESCRIPTION, DESCRIPTION, null));
	}

	@Override
	public Definition getDefinition(String parameter) {
		// A blank parameter gives the name "Link"; otherwise the address is the name.
		return new Definition(TYPE, parameter, true, StringUtils.defaultIfBlank(parameter, DESCRIPTION), DESCRIPTION, null);
	}

	@Override
	public FavouritesRenderer getRenderer(FavouriteElement favourite) {
		// If the user gave no name, the address is shown.
		return renderer(StringUtils.defaultIfBlank(favourite.getName(), favourite.getParameter()), favourite.getParameter());
	}

	@Override
	public FavouritesRenderer getTileRenderer(TileDto tile) {
		return renderer(StringUtils.defaultIfBlank(tile.getName(), tile.getParameter()), tile.getParameter());
	}

	private static FavouritesRenderer renderer(String name, String address) {
		// It shows only inside an active user context and with a non-blank address. The address
		// serves as both the description and the action.
		return new SimpleRenderer(UserContext.isActive() && StringUtils.isNotBlank(address), name, DESCRIPTION, address,
				address, null);
	}
}
