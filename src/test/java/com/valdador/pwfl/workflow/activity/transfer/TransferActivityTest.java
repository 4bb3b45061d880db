/*
 * Creates three users, with carl substituting for bob, and starts the order process as anna. It
 * then transfers the open register activity from anna to bob with TransferActivity and checks the
 * engine tables through OpenTasks.
 */
package com.valdador.pwfl.workflow.activity.transfer;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.assignees;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.delegations;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.insertSubstitution;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.insertUser;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Transferring an activity. TransferActivity has no caller in the repository, so it is built as its callers in
 * the program build it (new + transfer()) inside the running program, against a running process of the engine.
 */
class TransferActivityTest extends WebAppTestBase {

	/**
	 * A base-36 nanoTime suffix keeps the user names unique against users left by earlier runs.
	 */
	private final String run = Long.toString(System.nanoTime(), 36);

	@Test
	void transferAbortsTheActivityAndStartsACopyForTheNewUserAndHisSubstitute() throws Exception {
		String anna = insertUser("anna" + run), bob = insertUser("bob" + run), carl = insertUser("carl" + run);
		insertSubstitution(bob, carl);
		String processId = startOrder(home, anna);
		// The first row is the register activity, and its id is the part before the first bar.
		String register = activities(processId).get(0).split("\\|")[0];
		assertEquals(List.of(anna), assignees(register));

		new TransferActivity(processId, register, anna, Set.of(bob), false).transfer();

		List<String> rows = activities(processId);
		assertEquals(2, rows.size(), rows.toString());
		// The original activity is not moved but aborted. A new register activity, not yet
		// started, is assigned to bob and to carl as bob's substitute, and is delegated along the
		// chain anna to bob to carl.
		assertEquals(register + "|register|closed.aborted", rows.get(0));
		String copy = rows.get(1).split("\\|")[0];
		assertEquals(copy + "|register|open.not_running.not_started", rows.get(1));
		assertEquals(List.of(bob, carl), assignees(copy));
		assertEquals(List.of(anna + ">" + bob + ":MOVE", bob + ">" + carl + ":SUBSTITUTION"), delegations(copy));
	}
}
