/*
 * Maps one row of the engine's activities table to a read-only Activity. Because of @Immutable,
 * Hibernate does not write changes to loaded instances back. The three times are kept as epoch
 * milliseconds in nullable Long columns, and each Date getter converts its column through toDate.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.activity.internal.ActivityStateConverter;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Immutable;

/**
 * An activity as the workflow engine keeps it in its table activities; changed only through the engine.
 */
@Entity
@Immutable
@Table(name = "activities")
@Getter
@NoArgsConstructor
public class ActivityEntity implements Activity {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@Column(name = "id")
	private String activityId;

	@Column(name = "activitydefinitionid")
	private String activityDefId;

	/**
	 * Loaded lazily on first access, which needs an open persistence session; the plain processId
	 * column can be read without loading the process.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process")
	private ProcessEntity process;

	@Column(name = "processid")
	private String processId;

	@Column(name = "pdefname")
	private String processDefinitionName;

	/**
	 * Read from the resourceid column and exposed under the name performer.
	 */
	@Column(name = "resourceid")
	private String performer;

	/**
	 * ActivityStateConverter turns the value of the state column into the enum, and the enum back
	 * into the column value.
	 */
	@Convert(converter = ActivityStateConverter.class)
	@Column(name = "state")
	private ActivityState state;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "priority")
	private Integer priority;

	@Column(name = "activated")
	private Long activatedTime;

	@Column(name = "accepted")
	private Long acceptedTime;

	@Column(name = "laststatetime")
	private Long lastStateTimeMillis;

	@Override
	public Date getActivated() {
		return toDate(activatedTime);
	}

	@Override
	public Date getAccepted() {
		return toDate(acceptedTime);
	}

	@Override
	public Date getLastStateTime() {
		return toDate(lastStateTimeMillis);
	}

	/**
	 * A null column gives a null Date rather than being unboxed, which would throw; e.g. 1500
	 * gives a Date 1.5 seconds after the epoch.
	 */
	private static Date toDate(Long millis) {
		return millis == null ? null : new Date(millis);
	}
}
