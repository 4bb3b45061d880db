/*
 * Returns the values it was built with. The one allowed flag decides both whether the favourite
 * renders and whether its tile does. The count is read from the supplier each time renderCount is
 * called.
 */
package com.valdador.pwfl.favourites.handler;

import com.valdador.pwfl.favourites.view.FavouritesRenderer;

import java.util.function.Supplier;

/**
 * A renderer of fixed texts; the count is computed when asked for.
 */
class SimpleRenderer implements FavouritesRenderer {

	private final boolean allowed;

	private final String name;

	private final String type;

	private final String description;

	private final String action;

	/**
	 * Null for a favourite without a count.
	 */
	private final Supplier<String> count;

	SimpleRenderer(boolean allowed, String name, String type, String description, String action, Supplier<String> count) {
		this.allowed = allowed;
		this.name = name;
		this.type = type;
		this.description = description;
		this.action = action;
		this.count = count;
	}

	@Override
	public boolean shouldRender() {
		return allowed;
	}

	@Override
	public boolean shouldTileGadgetRender() {
		return allowed;
	}

	@Override
	public String renderName() {
		return name;
	}

	@Override
	public String renderType() {
		return type;
	}

	@Override
	public String renderDescription() {
		return description;
	}

	@Override
	public String renderIcon() {
		// No icon or tile colour is given.
		return null;
	}

	@Override
	public String renderTileColor() {
		return null;
	}

	@Override
	public String renderAction() {
		return action;
	}

	@Override
	public String renderCount() {
		// Each call runs the supplier again, which for the "tasks" page means a new database
		// query.
		return count != null ? count.get() : null;
	}
}
