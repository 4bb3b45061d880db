package com.talrarex.util.notifications;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The receiver of a notification: its type and the user name or group name (none for ALL).
 */
@Getter
@AllArgsConstructor
public class NotificationReceiver {

	private final NotificationReceiverType type;
	private final String name;
}
