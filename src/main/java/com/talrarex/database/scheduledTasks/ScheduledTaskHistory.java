/*
 * JPA entity for pm_scheduled_tasks_history, where each row belongs to one task through task_id;
 * ScheduledTaskHistoryDAO pages these rows newest first.
 */
package com.talrarex.database.scheduledTasks;

import java.util.Date;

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
 * One run of a scheduled task that keeps a history: start, finish, success and result (or stack trace).
 */
@Entity
@Table(name = "pm_scheduled_tasks_history")
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTaskHistory {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * There are many history rows per task, and the task has no collection pointing back to them,
	 * so JPA does not remove them along with the task.
	 */
	@ManyToOne
	@JoinColumn(name = "task_id")
	private ScheduledTasksTable task;

	@Column(name = "start_date")
	private Date startDate;

	@Column(name = "finish_date")
	private Date finishDate;

	@Column(name = "success")
	private Boolean success;

	/**
	 * The column holds at most 4000 characters, so a long result or stack trace has to fit within
	 * that length.
	 */
	@Column(name = "result", length = 4000)
	private String result;
}
