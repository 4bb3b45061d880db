package com.valdador.pwfl.favourites.support.model;

/**
 * Which name a favourite shows: the name the handler gives it, or the one the user entered.
 */
public enum DisplayNameMode {
	DEFAULT,
	CUSTOM
}
