package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A replacement rule as the replacement list page shows it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReplacementDto {

	private Long id;
	private String processDefId;
	private String variableId;
	private String variableName;
	/** The translated information type. */
	private String type;
}
