package com.valdador.pwfl.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The start finds the home directory from the system property, reads config/db.properties there and sets
 * up the JVM-wide directories.
 */
class StartupConfigTest extends WebAppTestBase {

	@Test
	void startReadsHomeDirectoryAndPreparesItsDirectories() throws Exception {
		assertEquals(home.toString(), System.getProperty("plusworkflow.home"));
		assertTrue(Files.isDirectory(home.resolve("logs")));
		assertEquals(home.resolve("temp").toString(), System.getProperty("java.io.tmpdir"));
		assertTrue(Files.readString(home.resolve("config/db.properties")).contains("database.name=pwfl_test"));
	}
}
