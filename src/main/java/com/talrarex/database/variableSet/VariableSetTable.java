package com.talrarex.database.variableSet;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The value of a VARIABLE_SET variable that is kept for a whole process rather than in the task.
 */
@Entity
@Table(name = "var_table")
@Getter
@Setter
@NoArgsConstructor
public class VariableSetTable {

	@EmbeddedId
	private VariableSetPrimaryKey id;

	@Column(name = "variablevalue", length = 4000)
	private String sVariableValue;
}
