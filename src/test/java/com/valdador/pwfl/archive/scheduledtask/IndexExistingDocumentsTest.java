/*
 * Schedules the IndexExistingDocuments task through the scheduled tasks API and lets the program's
 * scheduler run it, once for a class made by newDocClass and once for one added with
 * addDocClass(name, false). runTask creates a one-shot task due a second later, then polls the
 * task history until an entry has a finish date. The test reads the success flag of that entry:
 * true for the first class, false for the second.
 */
package com.valdador.pwfl.archive.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.archive.DocumentClassTestBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Task that indexes the existing documents of a class (IndexExistingDocuments), scheduled through the scheduled
 * tasks API as an administrator schedules it, and run by the program's scheduler.
 */
class IndexExistingDocumentsTest extends DocumentClassTestBase {

	/**
	 * Fully qualified class name the scheduler loads for the task.
	 */
	private static final String TASK = "com.valdador.pwfl.archive.scheduledtask.IndexExistingDocuments";
	private final ObjectMapper json = new ObjectMapper();

	@Test
	void taskRunsForAnIndexedClassAndFailsForAClassWithoutIndexing() throws Exception {
		Long indexed = newDocClass("fts" + suffix);
		addDocClass("plain" + suffix, false);
		Long plain = id("select id from pm_docclasses where name = ?", "plain" + suffix);

		JsonNode ok = runTask("arc-index-" + suffix, indexed);
		assertTrue(ok.get("success").asBoolean(), ok.toString());
		JsonNode refused = runTask("arc-noindex-" + suffix, plain);
		assertTrue(!refused.get("success").asBoolean(), refused.toString());
	}

	/** Schedules the task for the class to run once now and waits for its history entry. */
	private JsonNode runTask(String name, Long docClass) throws Exception {
		// Two positional string parameters: the class id as documentclassid and an empty
		// documentmask.
		String params = "[{\"position\":0,\"type\":\"string\",\"componentParameterId\":\"documentclassid\","
				+ "\"value\":{\"value\":\"" + docClass + "\"}},{\"position\":1,\"type\":\"string\","
				+ "\"componentParameterId\":\"documentmask\",\"value\":{\"value\":\"\"}}]";
		// firstRun lies one second ahead so the scheduler picks it up soon; executeOnce makes it a
		// single run and saveHistory keeps the entry this method reads back.
		String created = post("/api/scheduledtasks/new", Map.of("name", name, "description", "test", "className", TASK,
				"params", params, "firstRun", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(new Date(System.currentTimeMillis() + 1000)),
				"executeOnce", "on", "active", "on", "saveHistory", "on")).body();
		assertTrue(json.readTree(created).get("success").asBoolean(), created);
		Long task = id("select id from pm_scheduled_tasks where name = ?", name);
		JsonNode history = null;
		// Up to 60 polls with 500 ms pauses, about 30 seconds; stops once the first entry has a
		// finishDate.
		for (int i = 0; i < 60; i++) {
			history = json.readTree(get("/api/scheduledtasks/history/by/task?taskId=" + task).body());
			if (history.get("total").asLong() > 0 && !history.get("data").get(0).get("finishDate").isNull()) {
				break;
			}
			Thread.sleep(500);
		}
		// After a timeout the loop just ends and this check fails, showing the last history read.
		assertEquals(1, history.get("total").asLong(), history.toString());
		return history.get("data").get(0);
	}
}
