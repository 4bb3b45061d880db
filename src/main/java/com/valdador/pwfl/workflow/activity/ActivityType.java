/*
 * Plain data holder for one activity of a process definition; Lombok generates its accessors,
 * equals and hashCode.
 */
package com.valdador.pwfl.workflow.activity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An activity of a process definition.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActivityType {

	private String processDefId;
	private String activityDefId;
	private String name;
}
