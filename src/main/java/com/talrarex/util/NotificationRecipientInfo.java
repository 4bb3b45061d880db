package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A recipient of an e-mail notification: its row id, the notification, the recipient kind and value (as shown)
 * and whether it is excluded.
 */
@Getter
@Setter
public class NotificationRecipientInfo {

	private String m_sNotificationRecipientId;
	private String m_sNotificationDefId;
	private String m_sNotificationRecipientType;
	private String m_sNotificationRecipient;
	private String m_sNotificationRecipientExcluded;
}
