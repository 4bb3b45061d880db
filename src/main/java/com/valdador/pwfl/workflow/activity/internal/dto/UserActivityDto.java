/*
 * Carries one task-list row to the API with the translated names, a UserActivityStatus and any
 * process field values its caller sets.
 */
package com.valdador.pwfl.workflow.activity.internal.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** An activity of a user's task list as the API returns it (names translated). */
@Data
@NoArgsConstructor
public class UserActivityDto {

	private String processId;
	private String activityId;
	private String processDefId;
	private String activityDefId;
	private String packageId;
	private String processName;
	private String processDescription;
	private String activityName;
	private Date activityDate;
	private UserActivityStatus status;
	/**
	 * Both collections start empty rather than null; processFields keeps insertion order.
	 */
	private List<String> assignees = new ArrayList<>();
	private Map<String, Object> processFields = new LinkedHashMap<>();
	private String message;
}
