/*
 * JPA entity for one row of pm_processdata: a named field value kept under a process type name, a
 * task type name and a field name.
 */
package com.valdador.pwfl.workflow.process;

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
 * A named value kept for a process type, or for one task type of it.
 */
@Entity
@Table(name = "pm_processdata")
@Getter
@Setter
@NoArgsConstructor
public class ProcessData {

	/**
	 * Generated by the database identity column on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processtypename")
	private String processTypeName;

	@Column(name = "tasktypename")
	private String taskTypeName;

	@Column(name = "processfieldname")
	private String processFieldName;

	/**
	 * The value column is declared for up to 4000 characters.
	 */
	@Column(name = "processfieldvalue", length = 4000)
	private String processFieldValue;

	/**
	 * Builds a new entry for insertion; the id stays null so the database assigns it.
	 */
	public ProcessData(String processTypeName, String taskTypeName, String processFieldName,
			String processFieldValue) {
		this.processTypeName = processTypeName;
		this.taskTypeName = taskTypeName;
		this.processFieldName = processFieldName;
		this.processFieldValue = processFieldValue;
	}
}
