package com.valdador.pwfl.favourites.handler;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouriteHandler;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.favourites.view.Definition;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.favourites.view.support.TileDto;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * A page of the system as a favourite (no parameter): the user may use it when the user holds its right (fully or
 * partly; no right: every user). The count, when the page has one, is computed for the user.
 */
public class PageFavouriteHandler implements FavouriteHandler {

	private final String type;

	private final String nameKey;

	private final String url;

	private final String right;

	private final Function<String, String> count;

	/**
	 * @param count the count for a user name, or null for a page without count
	 */
	public PageFavouriteHandler(String type, String nameKey, String url, String right, Function<String, String> count) {
		this.type = type;
		this.nameKey = nameKey;
		this.url = url;
		this.right = right;
		this.count = count;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getDescription() {
		return MessageHelper.getMessage(nameKey);
	}

	@Override
	public List<Definition> getDefinitions() {
		return isAllowed() ? Collections.singletonList(getDefinition(null)) : new ArrayList<>();
	}

	@Override
	public Definition getDefinition(String parameter) {
		String name = getDescription();
		return new Definition(type, null, false, name, name, null);
	}

	@Override
	public FavouritesRenderer getRenderer(FavouriteElement favourite) {
		String name = favourite.getDisplayNameMode() == DisplayNameMode.CUSTOM && favourite.getName() != null
				? favourite.getName()
				: getDescription();
		return renderer(name);
	}

	@Override
	public FavouritesRenderer getTileRenderer(TileDto tile) {
		return renderer(getDescription());
	}

	private FavouritesRenderer renderer(String name) {
		String userName = UserContext.current().name();
		return new SimpleRenderer(isAllowed(), name, getDescription(), null, url,
				count == null || userName == null ? null : () -> count.apply(userName));
	}

	private boolean isAllowed() {
		String userName = UserContext.current().name();
		return userName != null && (right == null || Authorization.CheckRight(right, userName, false) != Authorization.NONE);
	}
}
