package com.valdador.pwfl.favourites.view;

/**
 * Renders one favourite (a row of a favourites gadget, or a tile) for the logged-in user.
 */
public interface FavouritesRenderer {

	/**
	 * @return whether the user may use the favourite
	 */
	boolean shouldRender();

	/**
	 * @return whether the favourite is shown as a tile for the user
	 */
	boolean shouldTileGadgetRender();

	String renderName();

	/**
	 * @return the description of the favourite's type
	 */
	String renderType();

	String renderDescription();

	/**
	 * @return the icon code, or null for the default icon
	 */
	String renderIcon();

	/**
	 * @return the colour code, or null for the default colour
	 */
	String renderTileColor();

	/**
	 * @return the address the favourite opens
	 */
	String renderAction();

	/**
	 * @return the number shown beside the favourite, or null
	 */
	String renderCount();
}
