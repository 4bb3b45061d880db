package com.valdador.pwfl.workflow.activity;

import java.util.List;

/**
 * Redirections of the activities of deactivated users.
 */
public interface ActivityRedirectionService {

	void createActivityRedirection(ActivityRedirection redirection);

	void updateActivityRedirection(ActivityRedirection redirection);

	void deleteActivityRedirection(ActivityRedirection redirection);

	// Redirections whose source is the user
	List<ActivityRedirection> getRedirections(String userName);

	// Redirections with the user among the targets
	List<ActivityRedirection> getRedirectionsTo(String userName);

	List<ActivityRedirection> getRedirectionsToGroup(String groupName);

	// The user's redirections (as source) of one activity definition
	List<ActivityRedirection> getUserRedirectionsToActivity(String userName, String processDefId, String activityDefId);

	void deleteRedirectionsForUser(String userName);
}
