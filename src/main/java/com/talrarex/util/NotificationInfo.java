package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of a process's e-mail notification list (or the notification being edited), with its texts as shown.
 */
@Getter
@Setter
public class NotificationInfo {

	private String m_sNotificationDefId;
	private String m_sNotificationDefName;
	private String m_sNotificationDefConditionType;
	private String m_sNotificationDefConditionVarName;
	private String m_sNotificationDefConditionVal;
	private String m_sNotificationDefSubject;
	private String m_sNotificationDefTemplatePath;
	/** Recipients joined with ", ". */
	private String m_sNotificationDefRecipients;
	/** Names of the tasks the notification watches, joined with ", ". */
	private String m_sNotificationDefActivityDefIds;
	private String m_sNotificationDefRecipientPerformer;
	private String m_sNotificationDefDontSendOnWeekends;
	private String m_sNotificationDefDontSendOnHolidaysAndDaysOff;
}
