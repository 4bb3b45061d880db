/*
 * Checks that a feature flag read over HTTP follows its system parameter in the database, and that
 * the browser log endpoint accepts JSON and refuses other bodies.
 */
package com.valdador.pwfl.web.controller.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

/**
 * Experimental feature flags and the browser log relay.
 */
class ApiBasicsTest extends WebAppTestBase {

	@Test
	void experimentalFlagFollowsItsSystemParameter() throws Exception {
		assertEquals("false", get("/api/experimental/features/flag/ELASTIC").body());
		// A feature name that is not known answers the same "false" as a flag that is switched
		// off.
		assertEquals("false", get("/api/experimental/features/flag/NO_SUCH_FEATURE").body());
		try (Connection db = db()) {
			// The parameter is changed straight in the database, so the next request shows that
			// the flag is read without a restart.
			db.createStatement().executeUpdate(
					"update pm_systemparameters set parametervalue = 'true' where parameterkey = 'EXPERIMENTAL_ELASTIC'");
		}
		try {
			assertEquals("true", get("/api/experimental/features/flag/ELASTIC").body());
		} finally {
			// The flag is set back to false even if the assertion fails, because the database
			// carries over to later tests and runs.
			try (Connection db = db()) {
				db.createStatement().executeUpdate(
						"update pm_systemparameters set parametervalue = 'false' where parameterkey = 'EXPERIMENTAL_ELASTIC'");
			}
		}
	}

	@Test
	void browserLogEntriesAreAccepted() throws Exception {
		assertEquals(200, postJson("/api/logger/error", "{\"message\":\"from the browser\"}").statusCode());
		// A body that is not JSON gives 400 and not an error page.
		assertEquals(400, postJson("/api/logger/warn", "not json").statusCode());
	}
}
