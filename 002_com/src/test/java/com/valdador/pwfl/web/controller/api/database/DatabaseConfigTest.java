package com.valdador.pwfl.web.controller.api.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * P5-39 view-variable column length: the length of pm_advancesearchvariables.value as the database reports it.
 */
class DatabaseConfigTest extends WebAppTestBase {

	@Test
	void viewVariableColumnLengthIsTheDatabaseOne() throws Exception {
		login("admin", "enhydra");
		int length;
		try (Connection db = db(); ResultSet columns = db.getMetaData().getColumns(null, null, "pm_advancesearchvariables", "value")) {
			columns.next();
			length = columns.getInt("COLUMN_SIZE");
		}
		assertEquals("{\"valueColumnLength\":" + length + "}", get("/api/database/configs/views/variables/columns").body());
	}
}
