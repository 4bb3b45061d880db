/*
 * Carries the process-variable part of a search form: per-variable criteria, the process
 * definition they apply to and a one-row display flag, with Lombok-made builder, accessors and
 * field-based equality.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
public class ProcessVariablesSearchModelDto implements Serializable {

	private List<VariableSearchModelDto> variables;
	private String processDefinitionId;
	
	private boolean showResultsInOneRow;
	
}
