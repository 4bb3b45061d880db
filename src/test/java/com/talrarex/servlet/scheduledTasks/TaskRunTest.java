/*
 * Checks that a scheduled task run on demand stores a history row with the method's return value,
 * and that the log servlet serves the lines the run logged. The test first clears any earlier
 * "adm-test-run" task, deleting child rows before the task. It then creates a task that calls
 * TaskRunTestTask.greet with "Ann". The first run is set years ahead, so only the explicit execute
 * call starts it. The finally block removes the task even when an assertion fails.
 */
package com.talrarex.servlet.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Scheduled-task run wrapper (a run started now keeps its history row with the method's result) and
 * scheduled-task log viewer (the lines the run logged, read back by history id).
 */
class TaskRunTest extends WebAppTestBase {

	private static final String LOGS = "/com.talrarex.servlet.scheduledTasks.ScheduledTasksLogsServlet.customServlet";
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void runKeepsItsHistoryAndLog() throws Exception {
		login("admin", "enhydra");
		for (String sql : new String[] { "delete from pm_scheduled_tasks_history where task_id in (select id from pm_scheduled_tasks where name = ?)",
				"delete from pm_scheduled_tasks_parameters where task_id in (select id from pm_scheduled_tasks where name = ?)",
				"delete from pm_scheduled_tasks where name = ?" }) {
			update(sql, "adm-test-run");
		}
		assertTrue(json.readTree(post("/api/scheduledtasks/new", Map.of("name", "adm-test-run", "description", "test task",
				"className", TaskRunTestTask.class.getName(), "method", "greet", "firstRun", "2030-01-01 00:00:00",
				"active", "on", "saveHistory", "on",
				"params", "[{\"position\":0,\"type\":\"java.lang.String\",\"value\":\"Ann\"}]")).body()).get("success").asBoolean());
		// max(id) picks the task just created, even if an older row with the same name survived.
		long id = Long.parseLong(one("select max(id) from pm_scheduled_tasks where name = ?", "adm-test-run"));
		try {
			assertTrue(json.readTree(post("/api/scheduledtasks/invoke", Map.of("action", "execute", "id", "" + id)).body())
					.get("success").asBoolean());
			JsonNode run = null;
			// Sleeps first, then reads the newest history entry. It tries up to 40 times, 250 ms
			// apart (about 10 seconds), and stops once finishDate is set.
			for (int i = 0; i < 40 && (run == null || run.get("finishDate").isNull()); i++) {
				Thread.sleep(250);
				run = json.readTree(get("/api/scheduledtasks/history/by/task?taskId=" + id).body()).get("data").get(0);
			}
			assertTrue(run.get("success").asBoolean(), run.toString());
			// greet returns "hello " plus its argument, so "Ann" gives "hello Ann".
			assertEquals("hello Ann", run.get("result").asText(), run.toString());

			// The log is chosen by task and by history-row Id, with a limit of 10 lines. greet
			// logs exactly one line.
			JsonNode log = json.readTree(get(LOGS + "?task=" + id + "&log=" + run.get("id").asLong() + "&limit=10").body());
			assertEquals(1, log.get("totalLines").asInt(), log.toString());
			assertTrue(log.get("content").asText().contains("adm-test greets Ann"), log.toString());
			// A request without a log Id gets 400, and a log Id of 0, which has no history row,
			// gets 404.
			assertEquals(400, get(LOGS + "?task=" + id).statusCode());
			assertEquals(404, get(LOGS + "?task=" + id + "&log=0").statusCode());
		} finally {
			post("/api/scheduledtasks/invoke", Map.of("action", "remove", "id", "" + id));
		}
	}

	private static void update(String sql, String value) throws Exception {
		try (Connection db = db(); PreparedStatement update = db.prepareStatement(sql)) {
			update.setString(1, value);
			update.executeUpdate();
		}
	}

	private static String one(String sql, String value) throws Exception {
		try (Connection db = db(); PreparedStatement query = db.prepareStatement(sql)) {
			query.setString(1, value);
			try (ResultSet rows = query.executeQuery()) {
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}
}
