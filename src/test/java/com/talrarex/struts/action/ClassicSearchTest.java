package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.search.SearchModels;
import com.valdador.pwfl.search.SearchTestBase;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Classic search: the search form opens and the task search finds the open task of a process type.
 */
class ClassicSearchTest extends SearchTestBase {

	@Test
	void taskSearchFindsTheOpenTask() throws Exception {
		String processId = startedProcess();
		assertEquals(200, get("/SearchForm.do").statusCode());

		HttpResponse<String> tasks = post("/SearchTask.do", Map.of("source", "search",
				"procTaskType", SearchModels.definitionOf(processId), "taskName", "Register*"));
		assertEquals(200, tasks.statusCode(), tasks.body());
		assertTrue(tasks.body().contains("iMaxPageSize: 1<"), tasks.body());
	}
}
