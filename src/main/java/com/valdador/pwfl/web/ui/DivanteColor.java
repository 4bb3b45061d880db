package com.valdador.pwfl.web.ui;

/**
 * The colours offered for icons, tiles and avatars; the code is the CSS colour.
 */
public enum DivanteColor {
	BLUE("#1e88e5"),
	LIGHT_BLUE("#03a9f4"),
	NAVY("#283593"),
	TEAL("#009688"),
	GREEN("#43a047"),
	LIME("#9e9d24"),
	YELLOW("#fbc02d"),
	ORANGE("#fb8c00"),
	RED("#e53935"),
	PINK("#d81b60"),
	PURPLE("#8e24aa"),
	BROWN("#6d4c41"),
	GREY("#757575"),
	BLACK("#212121");

	private final String code;

	DivanteColor(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/** The colour of the code (case ignored), or null. */
	public static DivanteColor fromCode(String code) {
		for (DivanteColor color : values()) {
			if (color.code.equalsIgnoreCase(code)) {
				return color;
			}
		}
		return null;
	}

	/** The colour named by its constant name or its code (case ignored), or null. */
	public static DivanteColor fromString(String value) {
		for (DivanteColor color : values()) {
			if (color.name().equalsIgnoreCase(value)) {
				return color;
			}
		}
		return fromCode(value);
	}
}
