package com.valdador.pwfl.workflow.form.datachooser.automapping;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

/**
 * What an auto-mapping works on: the task, the imported grid rows (by column variable), whether
 * values already in the grid are replaced, the choosers not to auto-map, the columns to process
 * (empty: all) and the variables of the task's form (overriding the stored ones).
 */
@Data
@Builder
public class AutoMappingExecutorConfig {

	private String processId;
	private String activityId;
	private List<Map<String, Object>> gridData;
	private boolean overrideCurrentGridValues;
	private Set<String> dataChoosersWithSuspendedAutomappings;
	private Set<String> columnsToProcess;
	private Map<String, Object> activityContext;
}
