package com.valdador.pwfl.administration.scheduledtask.domain;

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
 * Ties a stored task to the scheduled-task component (and the plugin that brought it) that it runs.
 */
@Entity
@Table(name = "pm_scheduled_task_components")
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTaskComponentEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "scheduled_task_id", nullable = false)
	private Long scheduledTaskId;

	@Column(name = "component_id")
	private String componentId;

	@Column(name = "plugin_id")
	private String pluginId;
}
