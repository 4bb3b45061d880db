package com.valdador.pwfl.web.ui;

/**
 * The icons offered for processes, tiles and links; the code is the icon's CSS class.
 */
public enum DivanteIcon {
	DOCUMENT("icon-document"),
	FOLDER("icon-folder"),
	STAR("icon-star"),
	HOME("icon-home"),
	USER("icon-user"),
	USERS("icon-users"),
	CALENDAR("icon-calendar"),
	CLOCK("icon-clock"),
	MAIL("icon-mail"),
	PHONE("icon-phone"),
	CART("icon-cart"),
	MONEY("icon-money"),
	CHART("icon-chart"),
	SETTINGS("icon-settings"),
	SEARCH("icon-search"),
	TRUCK("icon-truck"),
	FLAG("icon-flag"),
	CHECK("icon-check");

	private final String code;

	DivanteIcon(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/** The icon named by its constant name or its code (case ignored), or null. */
	public static DivanteIcon fromString(String value) {
		for (DivanteIcon icon : values()) {
			if (icon.name().equalsIgnoreCase(value) || icon.code.equalsIgnoreCase(value)) {
				return icon;
			}
		}
		return null;
	}
}
