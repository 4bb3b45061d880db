package com.valdador.pwfl.workflow.assignment;

import java.util.Set;

/**
 * Called after an activity got new assignments (a transfer, a substitution); the recipients are the users who
 * gained it, for example to notify them.
 */
public interface AssignmentHook {

	default void assignmentTransferred(String processId, String activityId, Set<String> recipients) {
	}
}
