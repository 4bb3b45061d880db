package com.talrarex.util.notifications;

/**
 * Settings of the in-app notifications.
 */
public class Helpers {

	/**
	 * Users may send notifications; the program has no setting that turns them off.
	 */
	public static boolean isNotificationsEnabled() {
		return true;
	}
}
