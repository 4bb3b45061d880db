/*
 * Starts an order process as admin, aborts it and checks its state in the database, then deletes
 * it and checks that it is gone. state reads the state key straight from the processes table
 * joined to processstates.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Aborting (AbortProcess.do) and deleting (DeleteProcess.do) one process.
 */
class ProcessActionsTest extends WebAppTestBase {

	@Test
	void processIsAbortedThenDeleted() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");

		assertEquals(200, get("/AbortProcess.do?ProcessId=" + processId).statusCode());
		assertEquals("closed.aborted", state(processId));

		assertEquals(200, get("/DeleteProcess.do?ProcessId=" + processId).statusCode());
		// null means the query found no row, because the join needs a processes row.
		assertNull(state(processId));
	}

	private static String state(String processId) throws Exception {
		try (Connection db = db(); PreparedStatement statement = db.prepareStatement("SELECT s.keyvalue FROM processes p"
				+ " JOIN processstates s ON s.objectid = p.state WHERE p.id = ?")) {
			statement.setString(1, processId);
			try (ResultSet rows = statement.executeQuery()) {
				// The keyvalue of the first row, or null when the process id has no row.
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}
}
