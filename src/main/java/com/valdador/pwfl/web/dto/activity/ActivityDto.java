/*
 * Copies an Activity's own fields and the names and ids of its process and process definition into
 * a flat response object. The second build maps a counted result item by item through the first,
 * keeping the source total.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDefinition;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NoArgsConstructor;

/** An activity as the activities API returns it. */
@Data
@NoArgsConstructor
public class ActivityDto {

	private String processId;
	private String activityId;
	private String activityDefId;
	private String name;
	private String description;
	private String state;
	private String performer;
	private Date activated;
	private Date accepted;
	private Date lastStateTime;
	private String processName;
	private String processDefId;
	private String packageId;

	public static ActivityDto build(Activity activity) {
		ActivityDto dto = new ActivityDto();
		dto.setProcessId(activity.getProcessId());
		dto.setActivityId(activity.getActivityId());
		dto.setActivityDefId(activity.getActivityDefId());
		dto.setName(activity.getName());
		dto.setDescription(activity.getDescription());
		// A missing state stays null instead of failing on getStateText.
		dto.setState(activity.getState() == null ? null : activity.getState().getStateText());
		dto.setPerformer(activity.getPerformer());
		dto.setActivated(activity.getActivated());
		dto.setAccepted(activity.getAccepted());
		dto.setLastStateTime(activity.getLastStateTime());
		// When the process or its definition is null, the fields taken from them stay null.
		Process process = activity.getProcess();
		if (process != null) {
			dto.setProcessName(process.getName());
			ProcessDefinition definition = process.getProcessDefinition();
			if (definition != null) {
				dto.setProcessDefId(definition.getProcessDefinitionId());
				dto.setPackageId(definition.getPackageId());
			}
		}
		return dto;
	}

	public static CountedResult<ActivityDto> build(CountedResult<Activity> activities) {
		List<ActivityDto> data = activities.getData().stream().map(ActivityDto::build).collect(Collectors.toList());
		// The total is copied from the input rather than counted from the mapped list.
		return new CountedResult<>(activities.getTotal(), data);
	}
}
