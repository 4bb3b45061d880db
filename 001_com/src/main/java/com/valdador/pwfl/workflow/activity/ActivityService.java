package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.activity.exception.ActivityAlreadyCompletedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsNotSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.ActivityIsSuspendedException;
import com.valdador.pwfl.workflow.activity.exception.UserIsNotAssignedToActivityException;

import java.util.List;
import java.util.Map;

/**
 * Activities of the workflow engine: reading them and changing their state and variables.
 */
public interface ActivityService {

	/** The activity, or null; "joins" name associations to load with it (e.g. "process"). */
	Activity getActivity(String processId, String activityId, String... joins);

	/** The variables the activity sees (those of its process). */
	Map<String, Object> getActivityContext(String processId, String activityId);

	void setActivityContext(String processId, String activityId, Map<String, Object> context);

	/** Accepts the activity for the user (puts it into open.running). */
	void openActivity(String userName, String processId, String activityId)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException;

	List<Activity> getOpenActivitiesForProcess(String processId);

	/** A group operation leaves the search index to its caller. */
	void suspendActivity(String activityId, String processId, boolean groupOperation) throws ActivityAlreadyCompletedException;

	void resumeActivity(String activityId, String processId, boolean groupOperation) throws ActivityIsNotSuspendedException;

	void abort(String processId, String activityId);

	/** Puts the activity into the state; false when the engine does not allow it. */
	boolean changeStateIfPossible(String processId, String activityId, ActivityState state);

	/** Logins of the users the activity is assigned to. */
	List<String> getAssignments(String processId, String activityId);

	/** How the activity came to the user from other users. */
	List<DelegatedActivity> getActivityDelegations(String activityId, String userName);
}
