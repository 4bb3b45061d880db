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
 * The texts of the in-application notifications of a process definition ("default_configuration" for all) in one
 * language: at process end, activity end and activity delivery; enabled switches them on.
 */
@Entity
@Table(name = "pm_notificationconfiguration")
@Getter
@Setter
@NoArgsConstructor
public class NotificationConfiguration {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processdefid")
	private String processDefId;

	@Column(name = "lang")
	private String lang;

	@Column(name = "processend", length = 4000)
	private String processEnd;

	@Column(name = "activityend", length = 4000)
	private String activityEnd;

	@Column(name = "activitydeliver", length = 4000)
	private String activityDeliver;

	@Column(name = "enabled")
	private boolean enabled;

	public NotificationConfiguration(String processDefId, String lang) {
		this.processDefId = processDefId;
		this.lang = lang;
	}
}
