package com.talrarex.database;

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
 * An e-mail notice to a user ("*" for all) when a task of a process type is created or finished
 * (sNotificationType "create" or "finish").
 */
@Entity
@Table(name = "pm_emailnotifications")
@Getter
@Setter
@NoArgsConstructor
public class EmailNotificationTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processtypename")
	private String sProcessTypeName;

	@Column(name = "taskname")
	private String sTaskName;

	@Column(name = "username")
	private String sUserName;

	@Column(name = "notificationtype")
	private String sNotificationType;
}
