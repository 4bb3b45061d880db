package com.valdador.pwfl.administration.processVariables;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A variable of a process definition: its id, its name and type in the current language, and whether it is an array.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessVariableDto {

	private String variableId;
	private String variableName;
	private String type;
	private Boolean isArray;
}
