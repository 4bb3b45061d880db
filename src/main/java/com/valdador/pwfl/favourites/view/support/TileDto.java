package com.valdador.pwfl.favourites.view.support;

import com.valdador.pwfl.favourites.view.FavouritesRenderer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A favourite shown as a tile: what the tile gadget's properties say (type, parameter, name, ...) and what its
 * renderer gives (texts, icon, colour, address and count).
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TileDto {

	private String type;
	private String name;
	private Boolean counted;
	private Boolean newWindow;
	private String parameter;
	private boolean hasCustomName;
	private String theme;
	private String typeDescription;
	private String description;
	private String icon;
	private String tileColor;
	private String action;
	private String count;

	/**
	 * Fills the rendered values; a custom name stays, and the count is rendered only for a counted tile.
	 */
	public void executeTileRenderer(FavouritesRenderer renderer) {
		if (!hasCustomName || name == null) {
			name = renderer.renderName();
		}
		typeDescription = renderer.renderType();
		description = renderer.renderDescription();
		icon = renderer.renderIcon();
		tileColor = renderer.renderTileColor();
		action = renderer.renderAction();
		count = Boolean.TRUE.equals(counted) ? renderer.renderCount() : null;
	}
}
