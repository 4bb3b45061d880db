package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

/**
 * The typed variables of one activity, with the ids of the process and the activity.
 */
public class ActivityContextMap {

	private final String processId;
	private final String activityId;
	private final Map<String, Variable> variables;

	public ActivityContextMap(String processId, String activityId, Map<String, Variable> variables) {
		this.processId = processId;
		this.activityId = activityId;
		this.variables = variables;
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public Map<String, Variable> getVariables() {
		return variables;
	}
}
