package com.valdador.pwfl.workflow.process.util;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a process is started from: its package and definition, the creator and the starting
 * values of its variables.
 */
@Data
@NoArgsConstructor
public class ProcessBuilderDefinition {

	private String packageId;
	private String processDefId;
	private String creator;
	private Map<String, Object> variables = new HashMap<>();
}
