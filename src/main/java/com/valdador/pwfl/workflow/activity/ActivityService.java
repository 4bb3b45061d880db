/*
 * Declares the operations on engine activities: reading one activity and its variables, moving it
 * between states (accept, suspend, resume, abort, or any state the engine allows), and looking up
 * its assignees and delegation history. The second half serves a user's task lists. Each list
 * comes in three forms: a sorted page of rows, a count, and the process definition ids that occur
 * in it. These ids are the same kind of values that the processDefIds filter parameter takes.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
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

	/**
	 * Counterpart of getActivityContext: writes the given map of variable names and values for the
	 * activity.
	 */
	void setActivityContext(String processId, String activityId, Map<String, Object> context);

	/** Accepts the activity for the user (puts it into open.running). */
	void openActivity(String userName, String processId, String activityId)
			throws UserIsNotAssignedToActivityException, ActivityAlreadyCompletedException, ActivityIsSuspendedException;

	List<Activity> getOpenActivitiesForProcess(String processId);

	/** A group operation leaves the search index to its caller. */
	void suspendActivity(String activityId, String processId, boolean groupOperation) throws ActivityAlreadyCompletedException;

	/**
	 * Note the parameter order: activityId comes before processId here and in suspendActivity,
	 * unlike getActivity, abort and changeStateIfPossible.
	 */
	void resumeActivity(String activityId, String processId, boolean groupOperation) throws ActivityIsNotSuspendedException;

	/**
	 * Takes processId first, like getActivity.
	 */
	void abort(String processId, String activityId);

	/** Puts the activity into the state; false when the engine does not allow it. */
	boolean changeStateIfPossible(String processId, String activityId, ActivityState state);

	/** Logins of the users the activity is assigned to. */
	List<String> getAssignments(String processId, String activityId);

	/** How the activity came to the user from other users. */
	List<DelegatedActivity> getActivityDelegations(String activityId, String userName);

	// ---- Task lists of a user (open activities assigned to the user; activities the user accepted)

	CountedResult<UserActivity> getOpenActivitiesAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	/**
	 * Each count method takes the same user and processDefIds filter as the list method beside it,
	 * but no paging or sorting arguments.
	 */
	Long countOpenActivitiesAssignedToUser(String userName, List<String> processDefIds);

	/**
	 * Takes only the user, with no processDefIds filter.
	 */
	List<String> getProcessDefIdsForOpenActivitiesAssignedToUser(String userName);

	/**
	 * Paging uses boxed Integer start and limit, and sorting uses a free-text sortBy with a
	 * SortDirection; the other open lists follow the same pattern.
	 */
	CountedResult<UserActivity> getNewActivitiesAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	Long countNewActivitiesAssignedToUser(String userName, List<String> processDefIds);

	List<String> getProcessDefIdsForNewActivitiesAssignedToUser(String userName);

	CountedResult<UserActivity> getRunningActivitiesAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	Long countRunningActivitiesAssignedToUser(String userName, List<String> processDefIds);

	List<String> getProcessDefIdsForRunningActivitiesAssignedToUser(String userName);

	CountedResult<UserActivity> getWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	Long countWaitingToStartActivitiesAssignedToUser(String userName, List<String> processDefIds);

	List<String> getProcessDefIdsForWaitingToStartActivitiesAssignedToUser(String userName);

	/**
	 * The substitution list has the same three forms as the other open lists.
	 */
	CountedResult<UserActivity> getActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	Long countActivitiesInSubstitutionAssignedToUser(String userName, List<String> processDefIds);

	List<String> getProcessDefIdsForActivitiesInSubstitutionAssignedToUser(String userName);

	CountedResult<UserActivity> getOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	Long countOpenActivitiesWithExceededDeadlineAssignedToUser(String userName, List<String> processDefIds);

	List<String> getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser(String userName);

	/**
	 * The finished lists return FinishedUserActivity, which adds the status type and message of
	 * the acceptance to the UserActivity fields.
	 */
	CountedResult<FinishedUserActivity> getAllFinishedActivitiesForUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	Long countAllFinishedActivitiesForUser(String userName, List<String> processDefIds);

	/**
	 * Unlike the open-list id methods, the finished ones drop "AssignedToUser" from their names
	 * but still take the user.
	 */
	List<String> getProcessDefIdsForAllFinishedActivities(String userName);

	/**
	 * The failed, successful and processing lists are named after the three ActivityStatusType
	 * constants.
	 */
	CountedResult<FinishedUserActivity> getFailedFinishedActivitiesForUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	Long countFailedFinishedActivitiesForUser(String userName, List<String> processDefIds);

	List<String> getProcessDefIdsForFailedFinishedActivities(String userName);

	CountedResult<FinishedUserActivity> getSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	Long countSuccessfulFinishedActivitiesForUser(String userName, List<String> processDefIds);

	List<String> getProcessDefIdsForSuccessfulFinishedActivities(String userName);

	CountedResult<FinishedUserActivity> getProcessingFinishedActivitiesForUser(String userName, List<String> processDefIds, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	Long countProcessingFinishedActivitiesForUser(String userName, List<String> processDefIds);

	List<String> getProcessDefIdsForProcessingFinishedActivities(String userName);
}
