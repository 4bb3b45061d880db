/*
 * Exercises the scheduled-tasks REST API, the scheduled-tasks and category servlets, and the
 * configuration page, using the program's audit-parameter remover as the task. Before each test,
 * the setup deletes the rows of every task named "adm-test-…", and any empty category with that
 * prefix, then logs in. One test creates a task that is due two seconds ahead and polls its
 * history until a run finishes. It then checks the audit row the run changed, and lists, renames,
 * moves and removes the task. The other test sends malformed requests and expects refusals.
 * Helpers read Ids straight from the database.
 */
package com.talrarex.servlet.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Scheduled tasks API (new task, list, invoke, history), scheduled tasks servlet (list, update, remove)
 * and scheduled-task categories, and the tab that lists them. The task is the program's own
 * audit-parameter remover, which runs on its schedule inside the program.
 */
class ScheduledTasksTest extends WebAppTestBase {

	private static final String TASKS = "/com.talrarex.servlet.scheduledTasks.ScheduledTasksServlet.customServlet";
	private static final String CATEGORIES = "/com.talrarex.servlet.scheduledTasks.ScheduledTasksCategoryServlet.customServlet";
	/**
	 * The class the task runs. newTask calls its removeParamsByName method with one String
	 * argument.
	 */
	private static final String REMOVER = "com.valdador.pwfl.audit.scheduledTasks.AuditParamRemover";
	private final ObjectMapper json = new ObjectMapper();

	@BeforeEach
	void adminWithoutLeftoverTestTasks() throws Exception {
		// This subquery is reused by three of the deletes, so every statement has exactly one
		// placeholder, which receives the same pattern.
		String tasks = "(select id from pm_scheduled_tasks where name like ?)";
		// History and parameter rows go before the tasks they refer to. Categories are deleted
		// only when no task still points at them.
		for (String sql : new String[] { "delete from pm_scheduled_tasks_history where task_id in " + tasks,
				"delete from pm_scheduled_tasks_parameters where task_id in " + tasks,
				"delete from pm_scheduled_tasks where id in " + tasks,
				"delete from pm_scheduled_tasks_categories c where name like ?"
						+ " and not exists (select 1 from pm_scheduled_tasks t where t.category_id = c.id)" }) {
			try (Connection db = db(); PreparedStatement delete = db.prepareStatement(sql)) {
				delete.setString(1, "adm-test-%");
				delete.executeUpdate();
			}
		}
		login("admin", "enhydra");
	}

	@Test
	void newTaskRunsOnItsScheduleAndIsManaged() throws Exception {
		// The audit row holds two entries separated by "@AUDIT_PARAM@". The task removes the entry
		// named admTestSecret, so only "kept=2" should remain after the run.
		long auditId = auditWithParams("admTestSecret=1@AUDIT_PARAM@kept=2");
		// The first run is set two seconds ahead in the yyyy-MM-dd HH:mm:ss format, so the
		// scheduler starts the task itself and the test never calls execute.
		Map<String, String> task = newTask("adm-test-task", "adm-test-category",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000)));
		assertTrue(json.readTree(post("/api/scheduledtasks/new", task).body()).get("success").asBoolean());
		long id = taskId("adm-test-task");

		// it runs by itself once its first run is due, and keeps its history
		JsonNode history = null;
		// Polls up to 60 times, 500 ms apart, for about 30 seconds in all. It stops once the first
		// history entry has a finishDate. If no run finishes in time, history keeps the last
		// answer and the assertions below fail with that answer printed.
		for (int i = 0; i < 60; i++) {
			history = json.readTree(get("/api/scheduledtasks/history/by/task?taskId=" + id).body());
			if (history.get("total").asLong() > 0 && !history.get("data").get(0).get("finishDate").isNull()) {
				break;
			}
			Thread.sleep(500);
		}
		// Exactly one history entry is expected, and it must report success.
		assertEquals(1, history.get("total").asLong(), history.toString());
		assertTrue(history.get("data").get(0).get("success").asBoolean(), history.toString());
		assertEquals("kept=2", auditParams(auditId));

		JsonNode listed = json.readTree(get("/api/scheduledtasks?category=all&query=adm-test-task").body());
		assertEquals(REMOVER, listed.get("data").get(0).get("className").asText(), listed.toString());
		// the scheduled-tasks tab of the system configuration lists what that API answers
		assertTrue(get("/ScheduledTasks.do").body().contains("data-api=\"/api/scheduledtasks?category=all\""));
		JsonNode categories = json.readTree(get(CATEGORIES).body());
		assertTrue(categories.toString().contains("adm-test-category"), categories.toString());
		// The category Id is read from the task row before the move, so it can be compared with
		// the new one afterwards.
		long categoryId = categoryId("adm-test-task");
		JsonNode inCategory = json.readTree(get(TASKS + "?category=" + categoryId).body());
		assertEquals(id, inCategory.get("tasks").get(0).get("id").asLong(), inCategory.toString());

		assertTrue(json.readTree(post(TASKS, Map.of("id", "" + id, "action", "update", "property", "name",
				"value", "adm-test-renamed")).body()).get("success").asBoolean());
		// The same Id is now found under the new name, which shows the update renamed the task and
		// did not create another.
		assertEquals(id, taskId("adm-test-renamed"));

		// moved to a new category; the category it left is empty and goes
		assertEquals(200, post(CATEGORIES, Map.of("task", "" + id, "category", "adm-test-moved")).statusCode());
		assertNotEquals(categoryId, categoryId("adm-test-renamed"));
		assertFalse(get(CATEGORIES).body().contains("adm-test-category"));

		assertTrue(json.readTree(post("/api/scheduledtasks/invoke", Map.of("action", "remove", "id", "" + id)).body())
				.get("success").asBoolean());
		// max(id) over no rows is SQL NULL, which taskIdOrNull turns into null, so null here means
		// the task was removed.
		assertNull(taskIdOrNull("adm-test-renamed"));
	}

	@Test
	void wrongRequestsAreRefused() throws Exception {
		assertEquals(400, get(TASKS + "?category=abc").statusCode());
		// An unknown action, or one that lacks an id, is answered with status 400 by both the
		// servlet and the invoke API.
		assertEquals(400, post(TASKS, Map.of("action", "cancel")).statusCode());
		assertEquals(400, post(TASKS, Map.of("action", "jump", "id", "1")).statusCode());
		assertEquals(400, post("/api/scheduledtasks/invoke", Map.of("action", "jump", "id", "1")).statusCode());
		// a method the class does not have is not scheduled
		Map<String, String> task = newTask("adm-test-wrong", null, "2030-01-01 00:00:00");
		task.put("method", "noSuchMethod");
		assertFalse(json.readTree(post("/api/scheduledtasks/new", task).body()).get("success").asBoolean());
		assertNull(taskIdOrNull("adm-test-wrong"));
	}

	/**
	 * Copies the map into a HashMap so callers can change entries. params is a JSON array holding
	 * one positioned String argument, the parameter name to remove.
	 */
	private Map<String, String> newTask(String name, String category, String firstRun) {
		Map<String, String> task = new HashMap<>(Map.of("name", name, "description", "test task", "className", REMOVER,
				"method", "removeParamsByName", "firstRun", firstRun, "executeOnce", "on", "active", "on", "saveHistory", "on",
				"params", "[{\"position\":0,\"type\":\"java.lang.String\",\"value\":\"admTestSecret\"}]"));
		if (category != null) {
			task.put("categoryName", category);
		}
		return task;
	}

	/**
	 * Inserts one login audit row with its Id taken from the sequence and its start and stop both
	 * set to now. RETURNING gives back the new Id, so the single next() call finds that row.
	 */
	private static long auditWithParams(String params) throws Exception {
		try (Connection db = db(); PreparedStatement insert = db.prepareStatement("insert into pm_audits (id, userId, ipAddress,"
				+ " threadId, auditType, auditStarted, auditStopped, auditDuration, auditSuccess, auditParams, auditCategory)"
				+ " values (nextval('pm_audits_id_seq'), 'admin', '127.0.0.1', 't', 'AUDIT_LOG_IN', ?, ?, 0, true, ?, 'AUDIT_LOGGING')"
				+ " returning id")) {
			insert.setLong(1, System.currentTimeMillis());
			insert.setLong(2, System.currentTimeMillis());
			insert.setString(3, params);
			try (ResultSet rows = insert.executeQuery()) {
				rows.next();
				return rows.getLong(1);
			}
		}
	}

	private static String auditParams(long id) throws Exception {
		return one("select auditParams from pm_audits where id = ?", id);
	}

	private static long taskId(String name) throws Exception {
		Long id = taskIdOrNull(name);
		assertTrue(id != null, "no task " + name);
		return id;
	}

	private static Long taskIdOrNull(String name) throws Exception {
		// max(id) picks the newest task if a name repeats, and is NULL when there is none.
		String id = one("select max(id) from pm_scheduled_tasks where name = ?", name);
		return id == null ? null : Long.valueOf(id);
	}

	private static long categoryId(String taskName) throws Exception {
		// If no task has that name, the query returns null and parseLong throws
		// NumberFormatException.
		return Long.parseLong(one("select max(category_id) from pm_scheduled_tasks where name = ?", taskName));
	}

	/**
	 * Uses setObject so the same helper binds both long and String values.
	 */
	private static String one(String sql, Object value) throws Exception {
		try (Connection db = db(); PreparedStatement query = db.prepareStatement(sql)) {
			query.setObject(1, value);
			try (ResultSet rows = query.executeQuery()) {
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}
}
