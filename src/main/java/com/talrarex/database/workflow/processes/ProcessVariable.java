package com.talrarex.database.workflow.processes;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A variable (data field) of a process definition, for the variables list: its Id, translated
 * name, translated type name and whether it is an array.
 */
@Getter
@AllArgsConstructor
public class ProcessVariable {

	private final String id;

	private final String name;

	private final String type;

	private final Boolean isArray;
}
