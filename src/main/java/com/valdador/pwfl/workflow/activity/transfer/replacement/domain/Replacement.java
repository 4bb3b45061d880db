/*
 * Maps the table pm_replacements: each row ties a process definition's variable to the kind of
 * user information it holds.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A replacement rule: the variable of the process definition holds the given information about a user.
 */
@Entity
@Table(name = "pm_replacements")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Replacement {

	/**
	 * Assigned by the database on insert, so it is null until the entity is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "processdefid", nullable = false)
	private String processDefId;

	@Column(name = "variableid", nullable = false)
	private String variableId;

	/**
	 * Stored as the constant name, so renaming a UserInfoType constant leaves existing rows
	 * unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "type", nullable = false)
	private UserInfoType type;
}
