/*
 * Hibernate entity for one row of pm_notifications, holding the text, sender, receiver and three
 * flags of an in-application message.
 */
package com.talrarex.database.notifications;

import java.util.Date;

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
 * A message shown to a user in the application (toast and list); failure marks an error message.
 */
@Entity
@Table(name = "pm_notifications")
@Getter
@Setter
@NoArgsConstructor
public class Notification {

	/**
	 * Identity column: the database fills in the id on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	@Column(name = "message", length = 4000)
	private String message;

	@Column(name = "sender")
	private String sender;

	@Column(name = "receiver")
	private String receiver;

	@Column(name = "failure")
	private boolean failure;

	@Column(name = "confirmed")
	private boolean confirmed;

	@Column(name = "shown")
	private boolean shown;

	/**
	 * Set when the object is constructed, so a new notification carries its creation time unless
	 * it is changed before saving.
	 */
	@Column(name = "created")
	private Date date = new Date();
}
