package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A replacement rule as the API lists it; type is the UserInfoType constant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReadReplacementDto {

	private Long id;
	private String variableId;
	private String variableName;
	private String type;
}
