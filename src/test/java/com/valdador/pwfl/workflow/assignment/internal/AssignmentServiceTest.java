/*
 * Moves every task of anna to bob through AssignmentService. It checks that the register activity
 * of her started order process now belongs to bob and to his substitute carl, with matching
 * delegation records.
 */
package com.valdador.pwfl.workflow.assignment.internal;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.assignees;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.delegations;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.insertSubstitution;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.insertUser;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Reassigning tasks between users: the program's AssignmentService (ServiceFactory.getAssignmentService(), as
 * the user deactivation calls it) moves every task of one user to another and to that user's substitutes.
 */
class AssignmentServiceTest extends WebAppTestBase {

	private final String run = Long.toString(System.nanoTime(), 36);

	@Test
	void allTasksOfAUserMoveToTheNewUserAndHisSubstitutes() throws Exception {
		String anna = insertUser("anna" + run), bob = insertUser("bob" + run), carl = insertUser("carl" + run);
		insertSubstitution(bob, carl);
		String processId = startOrder(home, anna);
		String register = activities(processId).get(0).split("\\|")[0];

		// Each returned map describes one moved assignment under the keys activityid and
		// activityprocessid, and anna has only the one register task here.
		List<Map<String, Object>> moved = ServiceFactory.getAssignmentService().transferAllToUsersAndReturnAssignments(anna, bob);

		assertEquals(1, moved.size(), moved.toString());
		assertEquals(register, moved.get(0).get("activityid"));
		assertEquals(processId, moved.get(0).get("activityprocessid"));
		// Unlike a single transfer, the activity keeps its id and only its assignees change.
		assertEquals(List.of(bob, carl), assignees(register));
		// Both delegation records start at anna: the deactivation move goes to bob, and the
		// substitution to carl is recorded from anna rather than from bob.
		assertEquals(List.of(anna + ">" + bob + ":DEACTIVATION", anna + ">" + carl + ":SUBSTITUTION"), delegations(register));
	}
}
