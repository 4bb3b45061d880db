/*
 * Read-only JPA view of the engine's processes table, exposed through the Process interface.
 * Lombok getters supply most interface methods. The overrides derive the display name from the
 * stored name and the definition name, map the creator to the resource requester, and turn stored
 * milliseconds into Date values. @Immutable keeps Hibernate from writing changes to these rows.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.process.internal.ProcessStateConverter;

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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Immutable;

/**
 * A process as the workflow engine keeps it in its table processes; changed only through the engine.
 */
@Entity
@Immutable
@Table(name = "processes")
@Getter
@NoArgsConstructor
public class ProcessEntity implements Process {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@Column(name = "id")
	private String processId;

	/**
	 * Lazy, so the definition is read only when first accessed inside an open session; callers
	 * that need it can ask for it through the joins of ProcessService.getProcess.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "processdefinition")
	private ProcessDefinition processDefinition;

	/**
	 * Fallback for getName when the process has no usable name of its own.
	 */
	@Column(name = "pdefname")
	private String processDefinitionName;

	@Column(name = "activityrequesterid")
	private String activityRequesterId;

	@Column(name = "resourcerequesterid")
	private String resourceRequesterId;

	/**
	 * ProcessStateConverter turns the stored state column into a ProcessState constant.
	 */
	@Convert(converter = ProcessStateConverter.class)
	@Column(name = "state")
	private ProcessState state;

	@Column(name = "name")
	private String rawName;

	@Column(name = "description")
	private String description;

	@Column(name = "priority")
	private Integer priority;

	@Column(name = "created")
	private Long createdTime;

	@Column(name = "started")
	private Long startedTime;

	@Column(name = "laststatetime")
	private Long lastStateTimeMillis;

	@Override
	public String getName() {
		// isNotBlank treats whitespace as blank: a rawName of "  " gives the definition name
		// instead.
		return StringUtils.isNotBlank(rawName) ? rawName : processDefinitionName;
	}

	@Override
	public String getCreator() {
		// The process creator is the resource that requested it.
		return resourceRequesterId;
	}

	@Override
	public Date getCreated() {
		return toDate(createdTime);
	}

	@Override
	public Date getStarted() {
		return toDate(startedTime);
	}

	@Override
	public Date getLastStateTime() {
		return toDate(lastStateTimeMillis);
	}

	/**
	 * Null stays null rather than becoming the epoch; other values are taken as milliseconds since
	 * the epoch.
	 */
	private static Date toDate(Long millis) {
		return millis == null ? null : new Date(millis);
	}
}
