/*
 * JPA entity for pm_scheduled_tasks_categories; tasks refer to a category through
 * ScheduledTasksTable.category.
 */
package com.talrarex.database.scheduledTasks;

import com.google.gson.annotations.Expose;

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
 * A category that groups scheduled tasks.
 */
@Entity
@Table(name = "pm_scheduled_tasks_categories")
@Getter
@Setter
@NoArgsConstructor
public class ScheduledTaskCategory {

	@Expose
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Expose
	@Column(name = "name")
	private String name;

	/**
	 * A new category has no id until it is saved.
	 */
	public ScheduledTaskCategory(String name) {
		this.name = name;
	}
}
