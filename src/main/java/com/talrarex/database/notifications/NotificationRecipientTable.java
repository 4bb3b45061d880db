/*
 * JPA entity for pm_notificationrecipient, where each row names one recipient for the notification
 * definition given by notificationDefId, with Lombok accessors.
 */
package com.talrarex.database.notifications;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A recipient of a notification: a user, group, variable... (recipientType) named by recipientVal; recipientExcluded
 * "true" keeps it out.
 */
@Entity
@Table(name = "pm_notificationrecipient")
@Getter
@Setter
@NoArgsConstructor
public class NotificationRecipientTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "notificationdefid")
	private String notificationDefId;

	@Column(name = "recipienttype")
	private String recipientType;

	@Column(name = "recipientval")
	private String recipientVal;

	/**
	 * The flag is stored as text rather than as a Boolean, so it is read and written as a string.
	 */
	@Column(name = "recipientexcluded")
	private String recipientExcluded;

	/**
	 * Takes the definition id as a string to match the column type; the database assigns id on
	 * insert.
	 */
	public NotificationRecipientTable(String notificationDefId, String recipientType, String recipientVal,
			String recipientExcluded) {
		this.notificationDefId = notificationDefId;
		this.recipientType = recipientType;
		this.recipientVal = recipientVal;
		this.recipientExcluded = recipientExcluded;
	}
}
