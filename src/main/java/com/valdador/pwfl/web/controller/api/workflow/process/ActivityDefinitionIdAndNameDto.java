package com.valdador.pwfl.web.controller.api.workflow.process;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity definition of a process definition with its translated name.
 */
@Getter
@AllArgsConstructor
public class ActivityDefinitionIdAndNameDto {

	private String activityDefinitionId;
	private String name;
}
