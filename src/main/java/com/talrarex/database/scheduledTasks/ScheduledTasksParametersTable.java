/*
 * JPA entity for pm_scheduled_tasks_parameters, where each row is one argument of a task's method
 * call. The task's scheduled_tasks_parameters list owns these rows and orders them.
 */
package com.talrarex.database.scheduledTasks;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One argument (type, value, position) of the method that a scheduled task calls.
 */
@Entity
@Table(name = "pm_scheduled_tasks_parameters")
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTasksParametersTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * This is the owning side of the relation: task_id is written from this field, so a parameter
	 * added to a task's list must also have task set to that task.
	 */
	@ManyToOne
	@JoinColumn(name = "task_id")
	private ScheduledTasksTable task;

	@Column(name = "parameter_type")
	private String parameter_type;

	@Column(name = "parameter_value", length = 4000)
	private String parameter_value;

	/**
	 * ScheduledTasksTable sorts its parameter list by this value, so positions decide the order of
	 * the arguments.
	 */
	@Column(name = "parameter_position")
	private Integer parameter_position;

	/**
	 * Takes the owning task so that the join column is filled in on insert.
	 */
	public ScheduledTasksParametersTable(ScheduledTasksTable task, String parameter_type, String parameter_value,
			Integer parameter_position) {
		this.task = task;
		this.parameter_type = parameter_type;
		this.parameter_value = parameter_value;
		this.parameter_position = parameter_position;
	}
}
