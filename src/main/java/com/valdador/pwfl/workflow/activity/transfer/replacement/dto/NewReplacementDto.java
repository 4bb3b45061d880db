package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A replacement rule posted to the API; type is the UserInfoType constant.
 */
@Data
@NoArgsConstructor
public class NewReplacementDto {

	private String processDefId;
	private String variableId;
	private String type;
}
