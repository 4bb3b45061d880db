package com.valdador.pwfl.workflow.constant;

/**
 * Types of conditions of rights on document classes. The value is a message key and is what
 * DocumentProtection stores. A comparison holds an SQL condition over an index; the others name an
 * index that must hold the user's organisational unit (or one above it) by name or symbol.
 */
public enum DocumentAuthorizationConditionType {
	COMPAREVALUES("documentclass.protection.type.compareValues", true, true),
	USEROUS("documentclass.protection.type.userOus", true, false),
	USERSUBOUS("documentclass.protection.type.userSubOus", true, false),
	USEROUSYMBOLS("documentclass.protection.type.userOuSymbols", true, false),
	USERSUBOUSYMBOLS("documentclass.protection.type.userSubOuSymbols", true, false);

	private final String value;
	private final boolean indexMandatory;
	private final boolean comparison;

	DocumentAuthorizationConditionType(String value, boolean indexMandatory, boolean comparison) {
		this.value = value;
		this.indexMandatory = indexMandatory;
		this.comparison = comparison;
	}

	public String getValue() {
		return value;
	}

	/** The type of a value or a constant name; null for other text. */
	public static DocumentAuthorizationConditionType getType(String type) {
		for (DocumentAuthorizationConditionType t : values()) {
			if (t.value.equals(type) || t.name().equalsIgnoreCase(type)) {
				return t;
			}
		}
		return null;
	}

	public boolean isIndexMandatory() {
		return indexMandatory;
	}

	public boolean isComparison() {
		return comparison;
	}
}
