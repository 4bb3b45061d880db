/*
 * Embedded as the id of VariableSetTable (var_table). Lombok's equals and hashCode cover all three
 * fields, which JPA needs in order to compare composite keys.
 */
package com.talrarex.database.variableSet;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The key of a variable-set value: process, activity and variable.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public class VariableSetPrimaryKey implements Serializable {

	/**
	 * JPA requires a composite key class to be Serializable.
	 */
	private static final long serialVersionUID = 1L;

	@Column(name = "processid")
	private String sProcessId;

	@Column(name = "activityid")
	private String sActivityId;

	@Column(name = "variableid")
	private String sVariableId;
}
