package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One acceptance of an activity by a user: PROCESSING while it runs, then SUCCESSFUL or FAILED
 * (with the error in message). acceptanceTime is how long it took, in milliseconds.
 */
@Entity
@Table(name = "pm_activity_statuses")
@Getter
@Setter
@NoArgsConstructor
public class ActivityStatus {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processid", nullable = false)
	private String processId;

	@Column(name = "activityid", nullable = false)
	private String activityId;

	@Column(name = "username")
	private String userName;

	@Column(name = "type", nullable = false, length = 20)
	private String type;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "createdate", nullable = false)
	private Date createDate;

	@Column(name = "acceptancetime", nullable = false)
	private Long acceptanceTime = 0L;

	@Column(name = "message", length = 4000)
	private String message;

	@Transient
	public ActivityStatusType getTypeAsEnum() {
		return type == null ? null : ActivityStatusType.valueOf(type);
	}
}
