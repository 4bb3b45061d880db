package com.valdador.pwfl.form.util.enumeration;

/**
 * The right on document classes that the task form asks classes for: ADD lists the classes the user may
 * add documents to, the others those he holds that level on.
 */
public enum DocumentClassRight {
	ADD,
	READ,
	MODIFY,
	DELETE;

	/** The right of the name (case ignored), or null. */
	public static DocumentClassRight getByName(String name) {
		for (DocumentClassRight right : values()) {
			if (right.name().equalsIgnoreCase(name)) {
				return right;
			}
		}
		return null;
	}
}
