/*
 * Turns task-list rows into SequentialActivity items, one per row and in the same order, each
 * marked accepted exactly when its row is not open.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache.activities;

import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Maps rows of a user's task lists to sequential activities; a row that is not open is taken as
 * accepted.
 */
@Component
public class SequentialActivityUserActivitiesMapper {

	public List<SequentialActivity> map(List<UserActivitySequentialMeta> activities) {
		return activities.stream().map(meta -> build(meta.getProcessId(), meta.getActivityId(), meta.isOpen()))
				.collect(Collectors.toList());
	}

	public List<SequentialActivity> mapOpenActivities(List<UserActivity> activities) {
		// Only SUSPENDED counts as not open here, so a suspended row becomes accepted and a null
		// state stays open.
		return activities.stream().map(activity -> build(activity.getProcessId(), activity.getActivityId(),
				activity.getState() != ActivityState.SUSPENDED)).collect(Collectors.toList());
	}

	public List<SequentialActivity> mapFinishedActivities(List<FinishedUserActivity> activities) {
		// Rows of the finished lists are all marked accepted.
		return activities.stream().map(activity -> build(activity.getProcessId(), activity.getActivityId(), false))
				.collect(Collectors.toList());
	}

	/**
	 * Unlike the view mapper, this applies no id checks, so rows with null ids still produce
	 * items.
	 */
	private static SequentialActivity build(String processId, String activityId, boolean open) {
		SequentialActivity activity = new SequentialActivity(processId, activityId);
		// accepted is the inverse of open: open true gives accepted false.
		activity.setAccepted(!open);
		return activity;
	}
}
