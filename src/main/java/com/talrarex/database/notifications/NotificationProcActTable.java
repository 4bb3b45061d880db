/*
 * JPA entity for pm_notificationprocact that links a notification definition to a process
 * definition and, optionally, to one of its activities, with Lombok accessors.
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
 * An activity (activityDefId, empty for the process alone) of a process definition that a notification watches.
 */
@Entity
@Table(name = "pm_notificationprocact")
@Getter
@Setter
@NoArgsConstructor
public class NotificationProcActTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Held as a string rather than a mapped relation, so callers pass the definition's id as text,
	 * and no association is loaded or cascaded here.
	 */
	@Column(name = "notificationdefid")
	private String notificationDefId;

	@Column(name = "processdefid")
	private String processDefId;

	@Column(name = "activitydefid")
	private String activityDefId;

	public NotificationProcActTable(String notificationDefId, String processDefId, String activityDefId) {
		this.notificationDefId = notificationDefId;
		this.processDefId = processDefId;
		this.activityDefId = activityDefId;
	}
}
