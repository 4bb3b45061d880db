/*
 * Holds one open activity of the user's task list, filled from a query row given as a map keyed by
 * lower-case column names.
 */
package com.valdador.pwfl.web.dto.activity;

import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** An open activity of the user's task list (a row of ActivityMisc). */
@Data
@NoArgsConstructor
public class UserActivitiesDto {

	private String processId;
	private String processName;
	private String processDescription;
	private String activityId;
	private String activityName;
	private Date activityStart;
	private String packageId;
	private String processDefId;
	private String activityDefId;

	/**
	 * Each key missing from the row leaves its field null; a present value that is not a String
	 * makes the cast throw ClassCastException.
	 */
	public static UserActivitiesDto build(Map<String, Object> row) {
		UserActivitiesDto dto = new UserActivitiesDto();
		dto.setProcessId((String) row.get("procid"));
		dto.setProcessName((String) row.get("procname"));
		dto.setProcessDescription((String) row.get("procdescr"));
		dto.setActivityId((String) row.get("activid"));
		dto.setActivityName((String) row.get("actname"));
		Object start = row.get("actstarttime");
		// Any Number is read as milliseconds since the epoch, so a Long of 60000 becomes one
		// minute past the epoch; anything else, including a missing column, gives a null start.
		dto.setActivityStart(start instanceof Number ? new Date(((Number) start).longValue()) : null);
		dto.setPackageId((String) row.get("packageid"));
		dto.setProcessDefId((String) row.get("processdefinitionid"));
		dto.setActivityDefId((String) row.get("activitydefinitionid"));
		return dto;
	}
}
