/*
 * Posts the process settings form twice for a fresh process type, changing one field between the
 * saves. It then reads pm_processdata over JDBC to check that each field has a single row holding
 * its last value.
 */
package com.valdador.pwfl.workflow.process.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Process data (ProcessDataServiceImpl) through the process settings page that stores it: a second save of a
 * process type's settings updates its rows instead of adding new ones.
 */
class ProcessDataServiceTest extends WebAppTestBase {

	@Test
	void processSettingsAreStoredAndUpdated() throws Exception {
		login("admin", "enhydra");
		// The nanoTime suffix makes the type name new on each run, so rows left by earlier runs
		// cannot match the query.
		String type = "th_type_" + System.nanoTime();

		post("/SaveProcessSettings.do", Map.of("procTypeId", type, "acceptTaskWithPassword", "true", "notifs", "true"));
		post("/SaveProcessSettings.do", Map.of("procTypeId", type, "acceptTaskWithPassword", "false", "notifs", "true"));

		// A list of exactly one value shows that the second save updated the row; an insert would
		// have given two values.
		assertEquals(List.of("false"), values(type, "acceptTaskWithPassword"));
		assertEquals(List.of("true"), values(type, "notifs"));
	}

	/**
	 * Gives every stored value of one field for one process type, or an empty list when there are
	 * none.
	 */
	private static List<String> values(String type, String field) throws Exception {
		List<String> values = new ArrayList<>();
		try (Connection db = db(); PreparedStatement statement = db.prepareStatement("SELECT processfieldvalue FROM pm_processdata"
				+ " WHERE processtypename = ? AND processfieldname = ?")) {
			statement.setString(1, type);
			statement.setString(2, field);
			try (ResultSet rows = statement.executeQuery()) {
				while (rows.next()) {
					values.add(rows.getString(1));
				}
			}
		}
		return values;
	}
}
