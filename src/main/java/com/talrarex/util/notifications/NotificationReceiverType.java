package com.talrarex.util.notifications;

/**
 * Who receives a notification: one user, every member of a group, or every user.
 */
public enum NotificationReceiverType {
	USER, GROUP, ALL;

	/**
	 * The type with that name in any letter case; USER when the name is unknown.
	 */
	public static NotificationReceiverType getForString(String name) {
		for (NotificationReceiverType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return USER;
	}
}
