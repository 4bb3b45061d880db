package com.valdador.pwfl.workflow.assignment;

import java.util.List;
import java.util.Map;

/**
 * Hands tasks of one user over to others. The transfer methods return the moved assignments as rows with the
 * keys activityid and activityprocessid.
 */
public interface AssignmentService {

	List<Map<String, Object>> transferAllToUsersAndReturnAssignments(String oldUser, String newUser);

	// Null process and activity definition ids mean every assignment of oldUser
	List<Map<String, Object>> transferToUsersAndReturnAssignemnts(String processDefId, String activityDefId, String oldUser,
			List<String> newUsers);

	// Adds an assignment of the activity to the user unless there is one already
	void assignActivityToUser(String processId, String activityId, String userName) throws Exception;
}
