/*
 * Turns one MostUsed row into a tile DTO by asking the handler of its favourite type for a
 * renderer and running that renderer on a TileDto. An entry that cannot be shown ends in
 * TileConversionException, which callers can catch to skip the entry.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.favourites.FavouriteHandler;
import com.valdador.pwfl.favourites.FavouritesRegistry;
import com.valdador.pwfl.favourites.view.FavouritesRenderer;
import com.valdador.pwfl.favourites.view.support.TileDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Renders most-used entries as tiles through the handlers of their favourite types.
 */
@Service
public class MostUsedToTileConverterService {

	@Autowired
	private FavouritesRegistry registry;

	public MostUsedTileDto convert(MostUsed mostUsed) throws TileConversionException {
		FavouriteHandler handler = registry.getHandler(mostUsed.getType());
		if (handler == null) {
			throw new TileConversionException("Unknown favourite type [" + mostUsed.getType() + "]");
		}
		TileDto tile = TileDto.builder().type(mostUsed.getType()).parameter(mostUsed.getParam()).counted(false).build();
		FavouritesRenderer renderer = handler.getTileRenderer(tile);
		// A missing renderer, or one that declines the tile gadget, means the user may not see
		// this favourite.
		if (renderer == null || !renderer.shouldTileGadgetRender()) {
			throw new TileConversionException("Favourite [" + mostUsed.getType() + "] is not available to the user");
		}
		// Must run before the tile's name, icon, colour and action are read below.
		tile.executeTileRenderer(renderer);
		return MostUsedTileDto.builder()
				.id(mostUsed.getId())
				.type(mostUsed.getType())
				.parameter(mostUsed.getParam())
				.name(tile.getName())
				.typeDescription(tile.getTypeDescription())
				.icon(tile.getIcon())
				.tileColor(tile.getTileColor())
				.action(tile.getAction())
				.counter(mostUsed.getCounter())
				.build();
	}
}
