package com.valdador.pwfl.workflow.activity;

/**
 * The outcome of a user's acceptance of an activity, as the activity status history records it.
 */
public enum ActivityStatusType {
	PROCESSING,
	SUCCESSFUL,
	FAILED;

	/** The type of its name (any case) or of its number (0 = PROCESSING); null when it is neither. */
	public static ActivityStatusType createActivityStatus(String statusType) {
		if (statusType == null) {
			return null;
		}
		String value = statusType.trim();
		for (ActivityStatusType type : values()) {
			if (type.name().equalsIgnoreCase(value) || String.valueOf(type.ordinal()).equals(value)) {
				return type;
			}
		}
		return null;
	}
}
