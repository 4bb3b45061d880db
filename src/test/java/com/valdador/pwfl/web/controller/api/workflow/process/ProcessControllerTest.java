/*
 * Starts an order process as admin, reads its history through /api/processes and then aborts it.
 * After the abort the process state is read from the database through processState and the
 * activity state from OpenTasks; both must be closed.aborted.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Processes through /api/processes: the history of a running process, then aborting it.
 */
class ProcessControllerTest extends WebAppTestBase {

	@Test
	void historyIsListedAndTheProcessIsAborted() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");

		HttpResponse<String> history = get("/api/processes/" + processId + "/history");
		assertEquals(200, history.statusCode(), history.body());
		// The history is checked only to be a JSON array.
		assertTrue(history.body().startsWith("["), history.body());

		HttpResponse<String> aborted = get("/api/processes/abort?processId=" + processId);
		assertTrue(aborted.body().contains("SUCCESS"), aborted.body());
		assertEquals("closed.aborted", processState(processId));
		// Aborting the process also closes its first activity as aborted.
		assertTrue(activities(processId).get(0).endsWith("|closed.aborted"), activities(processId).toString());
	}

	/**
	 * Joins the process to processstates on its state object id and returns that key value, or
	 * null when no process has the id.
	 */
	static String processState(String processId) throws Exception {
		try (Connection db = db(); PreparedStatement statement = db.prepareStatement("SELECT s.keyvalue FROM processes p"
				+ " JOIN processstates s ON s.objectid = p.state WHERE p.id = ?")) {
			statement.setString(1, processId);
			try (ResultSet rows = statement.executeQuery()) {
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}
}
