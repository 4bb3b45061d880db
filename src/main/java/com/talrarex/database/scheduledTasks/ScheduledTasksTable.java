/*
 * JPA entity for pm_scheduled_tasks describing a task that is run by class and method name. Its
 * parameter rows hang off scheduled_tasks_parameters, which cascades every operation and deletes
 * rows dropped from the list. Each run may add a ScheduledTaskHistory row that points back through
 * task_id. ScheduledTasksTableDAO.updateStatus rewrites only is_processing and last_run, whereas
 * update merges the whole row.
 */
package com.talrarex.database.scheduledTasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInstanceInfo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A scheduled task: the class and method it calls with its parameters, its first, next and last run, the period
 * (milliseconds) or a single run, and whether it is active, running now and keeps a history.
 */
@Entity
@Table(name = "pm_scheduled_tasks")
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTasksTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "description", length = 4000)
	private String description;

	@Column(name = "is_active")
	private Boolean is_active;

	/**
	 * Starts as FALSE so that a new task is not seen as running; the initialiser also applies in
	 * the Lombok no-argument constructor.
	 */
	@Column(name = "is_processing")
	private Boolean is_processing = Boolean.FALSE;

	@Column(name = "class_name", length = 1000)
	private String class_name;

	@Column(name = "method_name")
	private String method_name;

	@Column(name = "first_run")
	private Date first_run;

	@Column(name = "next_run")
	private Date next_run;

	@Column(name = "last_run")
	private Date last_run;

	@Column(name = "run_once")
	private Boolean run_once;

	/**
	 * The interval between runs in milliseconds; for example, 3600000 means hourly.
	 */
	@Column(name = "period_miliseconds")
	private Long period_miliseconds;

	@Column(name = "save_history")
	private Boolean saveHistory;

	/**
	 * Null means the task has no category; the category DAO selects such tasks with an is-null
	 * test.
	 */
	@ManyToOne
	@JoinColumn(name = "category_id")
	private ScheduledTaskCategory category;

	/**
	 * The parameter's task field maps this relation. orphanRemoval deletes a parameter row once it
	 * is removed from this list, and the list is sorted by parameter_position when loaded.
	 */
	@OneToMany(mappedBy = "task", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("parameter_position")
	private List<ScheduledTasksParametersTable> scheduled_tasks_parameters = new ArrayList<>();

	/**
	 * The database assigns id, is_processing keeps its FALSE initialiser and the parameter list
	 * starts empty.
	 */
	public ScheduledTasksTable(String name, String description, Boolean is_active, String class_name,
			String method_name, Date first_run, Date next_run, Date last_run, Boolean run_once,
			Long period_miliseconds, Boolean saveHistory, ScheduledTaskCategory category) {
		this.name = name;
		this.description = description;
		this.is_active = is_active;
		this.class_name = class_name;
		this.method_name = method_name;
		this.first_run = first_run;
		this.next_run = next_run;
		this.last_run = last_run;
		this.run_once = run_once;
		this.period_miliseconds = period_miliseconds;
		this.saveHistory = saveHistory;
		this.category = category;
	}

	// The view of this task that a running component gets in its context
	public ScheduledTaskInstanceInfo toScheduledTaskInstanceInfo() {
		// Passes only id, name and last_run, so the running code sees when the task last ran but
		// not its schedule or parameters.
		return new ScheduledTaskInstanceInfo(id, name, last_run);
	}
}
