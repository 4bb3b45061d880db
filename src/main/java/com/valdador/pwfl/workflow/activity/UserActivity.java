package com.valdador.pwfl.workflow.activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** An activity of a user's task list, with its process, the users it is assigned to and its date. */
@Data
@NoArgsConstructor
public class UserActivity {

	private String processId;
	private String activityId;
	private String activityDefId;
	private String processDefId;
	private String packageId;
	private String processName;
	private String processDescription;
	private String activityName;
	/** When the activity came (open) or was accepted (finished). */
	private Date activityDate;
	private ActivityState state;
	private List<String> assignees = new ArrayList<>();
	private Map<String, Object> processFields = new LinkedHashMap<>();
}
