/*
 * Posts one data source category name twice and expects the same id both times, then checks that
 * the listing shows that id together with the name.
 */
package com.valdador.pwfl.web.controller.api.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Data source categories (/api/datasource/category/).
 */
class DataSourceCategoryControllerTest extends WebAppTestBase {

	@Test
	void aCategoryIsCreatedOnceAndListed() throws Exception {
		login("admin", "enhydra");
		// The nanoTime suffix in base 36 gives each run a fresh name, so the first post creates
		// the category and the second must find it.
		String name = "th_cat_" + Long.toString(System.nanoTime(), 36);

		String id = post("/api/datasource/category/", Map.of("name", name)).body();
		assertEquals(id, post("/api/datasource/category/", Map.of("name", name)).body());
		String listed = get("/api/datasource/category/").body();
		assertTrue(listed.contains("\"id\":" + id) && listed.contains("\"" + name + "\""), listed);
	}
}
