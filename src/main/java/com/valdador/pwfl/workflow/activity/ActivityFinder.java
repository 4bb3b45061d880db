package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;

/**
 * Look-ups of activities.
 */
public interface ActivityFinder {

	List<Activity> findOpenedActivities(String processId);

	/** The activity of the process that changed its state last, or null. */
	Activity findLastActivity(String processId);

	/** The activities of the process started after the given one ended. */
	List<Activity> findNextActivities(String processId, String activityId);

	/** Open activities assigned to the user, newest first; start/limit null read all. */
	CountedResult<Activity> findActivitiesAssignedToUser(String userName, Integer start, Integer limit, String... joins);

	/** As findActivitiesAssignedToUser, only of processes allowed on mobile devices. */
	CountedResult<Activity> findMobileActivitiesForUser(String userName, Integer start, Integer limit);

	/** Activities the user completed, newest first. */
	CountedResult<Activity> findActivitiesExecutedByUser(String userName, Integer start, Integer limit, String... joins);
}
