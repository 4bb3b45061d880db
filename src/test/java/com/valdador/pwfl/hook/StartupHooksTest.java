package com.valdador.pwfl.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Hook dispatch with one-time hooks (the start-up hook {@link OneTimeStartupTestHook} runs once and is
 * recorded in ota_changelog) and the admin password from the start-up file: without the file nothing changes.
 */
class StartupHooksTest extends WebAppTestBase {

	@Test
	void oneTimeStartupHookIsRecordedAsExecuted() throws Exception {
		try (Connection db = db(); PreparedStatement query = db.prepareStatement(
				"select project, execution_result from ota_changelog where id = ?")) {
			query.setString(1, OneTimeStartupTestHook.KEY);
			try (ResultSet rows = query.executeQuery()) {
				assertTrue(rows.next(), "no changelog row for the one-time hook");
				assertEquals("plusworkflow", rows.getString(1));
				assertEquals("EXECUTED", rows.getString(2));
			}
		}
		// an executed one-time hook does not run again at a later start
		assertTrue(OneTimeStartupTestHook.runs.get() <= 1);
	}

	@Test
	void withoutPasswordFileTheAdminPasswordStays() throws Exception {
		assertFalse(Files.exists(home.resolve("config/adminpassword.txt")));
		login("admin", "enhydra");
		try (Connection db = db(); PreparedStatement query = db.prepareStatement(
				"select count(*) from pm_audits where auditType = ?")) {
			query.setString(1, "AUDIT_ADMIN_PASSWORD_CHANGING_ON_STARTUP");
			try (ResultSet rows = query.executeQuery()) {
				rows.next();
				assertEquals(0, rows.getLong(1));
			}
		}
	}
}
