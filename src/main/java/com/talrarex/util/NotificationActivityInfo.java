package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A task watched by an e-mail notification: the notification, the row linking it to the task, and the task.
 */
@Getter
@Setter
public class NotificationActivityInfo {

	private String m_sNotificationDefId;
	private String m_sNotificationProcActDefId;
	private String m_sNotificationActivityId;
	private String m_sNotificationActivityName;
}
