package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.tile;

/**
 * A most-used entry cannot be shown as a tile (unknown type, or not available to the user).
 */
public class TileConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public TileConversionException(String message) {
		super(message);
	}
}
