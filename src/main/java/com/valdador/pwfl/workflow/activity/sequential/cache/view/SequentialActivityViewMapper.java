/*
 * Converts view results and search results into SequentialActivity items in row order. Both paths
 * go through build, which drops rows missing a process or activity id. It also marks a row
 * accepted when the row has no OpenActivity action, so only rows that can still be opened stay
 * unaccepted.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache.view;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.view.ViewResult;
import com.valdador.pwfl.workflow.view.ViewResultAction;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Maps rows of a view or of a search to sequential activities: rows without an activity are left
 * out and a row without an "open activity" action is taken as accepted.
 */
@Component
public class SequentialActivityViewMapper {

	public List<SequentialActivity> map(ViewResult viewResult) {
		List<SequentialActivity> activities = new ArrayList<>();
		// A null result, row set or data list gives an empty list instead of an exception.
		if (viewResult == null || viewResult.getRows() == null || viewResult.getRows().getData() == null) {
			return activities;
		}
		for (ViewResultRow row : viewResult.getRows().getData()) {
			activities.add(build(row.getProcessId(), row.getActivityId(), hasOpenAction(row.getActions())));
		}
		// build returns null for rows without ids, and those nulls are removed here after the
		// loop.
		activities.removeIf(activity -> activity == null);
		return activities;
	}

	public List<SequentialActivity> map(List<AdvanceSearchResult> results) {
		List<SequentialActivity> activities = new ArrayList<>();
		if (results == null) {
			return activities;
		}
		for (AdvanceSearchResult result : results) {
			SequentialActivity activity = build(result.getProcessId(), result.getActivityId(),
					hasOpenAction(result.getActions()));
			// The search path skips those nulls as it goes.
			if (activity != null) {
				activities.add(activity);
			}
		}
		return activities;
	}

	private static boolean hasOpenAction(List<? extends ViewResultAction> actions) {
		// Null actions count as no open action, so such a row becomes accepted.
		return actions != null && actions.stream()
				.anyMatch(action -> action.getType() == ViewResultAction.ViewResultActionType.OpenActivity);
	}

	private static SequentialActivity build(String processId, String activityId, boolean open) {
		if (StringUtils.isEmpty(processId) || StringUtils.isEmpty(activityId)) {
			return null;
		}
		SequentialActivity activity = new SequentialActivity(processId, activityId);
		activity.setAccepted(!open);
		return activity;
	}
}
