package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

/**
 * Whether a process definition replaces user variables when a task changes hands: SELECTED replaces the
 * variables of its replacement list, NONE replaces nothing (changing the type clears the list).
 * Kept as process data "processReplacementVarType" in lower case.
 */
public enum ReplacementType {
	SELECTED,
	NONE;

	public static final ReplacementType DEFAULT = SELECTED;

	public String getValue() {
		return name().toLowerCase();
	}

	/** The type kept under the value, or DEFAULT for a blank or unknown value. */
	public static ReplacementType fromValue(String value) {
		for (ReplacementType type : values()) {
			if (type.getValue().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return DEFAULT;
	}
}
