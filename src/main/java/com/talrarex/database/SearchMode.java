package com.talrarex.database;

/**
 * How a search variable of a view is matched: one value, or a range between value and value2.
 */
public enum SearchMode {
	SINGLE, RANGE;

	/**
	 * The mode of the given name (any letter case); null for an empty or unknown name.
	 */
	public static SearchMode getEnum(String name) {
		if (name == null) {
			return null;
		}
		for (SearchMode mode : values()) {
			if (mode.name().equalsIgnoreCase(name.trim())) {
				return mode;
			}
		}
		return null;
	}
}
