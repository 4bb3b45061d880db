package com.valdador.pwfl.web.ui.skin;

/**
 * A look of the user interface, chosen per user by its key (user setting TEMPlATE). Skins are Spring beans found by
 * SkinRegistry.
 */
public interface Skin {

	String getKey();

	// A compact skin shows denser pages
	default boolean isCompact() {
		return false;
	}
}
