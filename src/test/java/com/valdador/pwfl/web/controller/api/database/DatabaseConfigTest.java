/*
 * Tests run against the shared test web app and its database, and two of them also start a second
 * program in its own JVM on a temporary home directory and drive it over HTTP. program launches
 * WebAppServer with the home as its argument and writes the child's output to home/program.log.
 * started polls that log for the "started " line to learn the child's base URL. send then issues
 * GET or JSON POST requests to that URL through the shared client. Each child process is destroyed
 * in a finally block, so a failed assertion does not leave a second server running.
 */
package com.valdador.pwfl.web.controller.api.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppServer;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * View-variable column length: the length of pm_advancesearchvariables.value as the database reports it.
 * first-run database setup: a program started on a home that names no database asks which one to use; a home
 * whose one-time db.properties.init names one starts on it.
 */
class DatabaseConfigTest extends WebAppTestBase {

	@Test
	void viewVariableColumnLengthIsTheDatabaseOne() throws Exception {
		login("admin", "enhydra");
		int length;
		// The expected JSON is built from the size the JDBC driver reports for the value column,
		// not from a fixed number, so the test holds for whatever length the schema gives.
		try (Connection db = db(); ResultSet columns = db.getMetaData().getColumns(null, null, "pm_advancesearchvariables", "value")) {
			columns.next();
			length = columns.getInt("COLUMN_SIZE");
		}
		assertEquals("{\"valueColumnLength\":" + length + "}", get("/api/database/configs/views/variables/columns").body());
	}

	@Test
	void homeWithAnInitFileStartsOnItsDatabase() throws Exception {
		Path home = Files.createTempDirectory("pwfl-init-home");
		Files.createDirectories(home.resolve("config"));
		URI db = URI.create(DB_URL.substring("jdbc:".length()));
		// The init file names the test database by host name and has no database.type line.
		Files.write(home.resolve("config/db.properties.init"), List.of("database.name=" + db.getPath().substring(1),
				"database.host=" + db.getHost(), "database.port=" + db.getPort(), "database.username=" + DB_USER,
				"database.password=" + DB_PASSWORD));
		// A null second argument runs the child on the test class path alone.
		Process program = program(home, null);
		try {
			String url = started(program, home.resolve("program.log"));
			// The login form shows the child is running on a database rather than on the first-run
			// page.
			assertTrue(send(url + "/Login.do", null).body().contains("id=\"loginForm\""));
		} finally {
			program.destroy();
		}
	}

	@Test
	void firstStartOnAHomeWithoutADatabaseAsksForOne() throws Exception {
		// a second program in its own JVM, over a home without a database; the bundled database (config-defaults on
		// the class path, first) is the test database
		Path firstHome = Files.createTempDirectory("pwfl-first-run");
		// The parent of this directory goes first on the child's class path, so this
		// config-defaults/db.properties is found before any other copy.
		Path defaults = Files.createDirectories(firstHome.resolve("classes/config-defaults"));
		URI db = URI.create(DB_URL.substring("jdbc:".length()));
		// the server is named by its address, so that the written file shows the choice
		String address = InetAddress.getByName(db.getHost()).getHostAddress();
		String connection = "\"type\":\"PostgreSQL\",\"host\":\"" + address + "\",\"port\":" + db.getPort()
				+ ",\"name\":\"" + db.getPath().substring(1) + "\",\"username\":\"" + DB_USER + "\"";
		Files.write(defaults.resolve("db.properties"), List.of("database.type=PostgreSQL", "database.name=" + db.getPath().substring(1),
				"database.host=" + db.getHost(), "database.port=" + db.getPort(), "database.username=" + DB_USER,
				"database.password=" + DB_PASSWORD));
		Path output = firstHome.resolve("program.log");
		Process program = program(firstHome, defaults.getParent());
		try {
			String url = started(program, output);
			assertTrue(Files.readString(output).contains("The home names no database"));
			HttpResponse<String> page = send(url + "/Login.do", null);
			assertTrue(page.body().contains("/api/init/database/embedded") && page.body().contains("id=\"standaloneForm\""), page.body());

			HttpResponse<String> wrong = send(url + "/api/init/database/standalone", "{" + connection + ",\"password\":\"wrong\"}");
			// A wrong password is reported as a failure, and the program does not restart.
			assertEquals("{\"success\":false,\"restarting\":false}", wrong.body());
			HttpResponse<String> server = send(url + "/api/init/database/standalone", "{" + connection + ",\"password\":\"" + DB_PASSWORD + "\"}");
			assertEquals("{\"success\":true,\"restarting\":false}", server.body());
			// After the successful choice, the home's own config/db.properties holds the address
			// sent in the request.
			String properties = Files.readString(firstHome.resolve("config/db.properties"));
			assertTrue(properties.contains("database.host=" + address), properties);
			// the choice is made: the pages are the program's again
			assertTrue(send(url + "/Login.do", null).body().contains("id=\"loginForm\""));
		} finally {
			program.destroy();
			// Waiting for the first process to exit means it no longer writes to the log before
			// the home is reused.
			program.waitFor();
		}
		// the next start runs on the chosen database
		Files.delete(output);
		program = program(firstHome, defaults.getParent());
		try {
			String url = started(program, output);
			assertTrue(send(url + "/Login.do", null).body().contains("id=\"loginForm\""));
			// Without the notice, the second start ran on the home's written db.properties instead
			// of asking again.
			assertFalse(Files.readString(output).contains("The home names no database"));
		} finally {
			program.destroy();
		}
	}

	/**
	 * classesFirst, when given, is joined before the test class path with the platform separator.
	 * Error output is merged into standard output, and both go to home/program.log, which callers
	 * also pass to started.
	 */
	private static Process program(Path home, Path classesFirst) throws Exception {
		String classPath = System.getProperty("java.class.path");
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				classesFirst == null ? classPath : classesFirst + java.io.File.pathSeparator + classPath,
				WebAppServer.class.getName(), home.toString())
				.redirectErrorStream(true).redirectOutput(home.resolve("program.log").toFile()).start();
	}

	private static String started(Process program, Path output) throws Exception {
		// The log is re-read up to 600 times at 500 ms intervals, about five minutes, and polling
		// stops early if the process exits. The returned URL is the text after "started ". If no
		// such line appears, the exception carries the whole log.
		for (int i = 0; i < 600 && program.isAlive(); i++) {
			Optional<String> line = Files.readAllLines(output, StandardCharsets.UTF_8).stream().filter(l -> l.startsWith("started ")).findFirst();
			if (line.isPresent()) {
				return line.get().substring("started ".length());
			}
			Thread.sleep(500);
		}
		throw new IllegalStateException("The program did not start: " + Files.readString(output));
	}

	/**
	 * url is absolute because the child listens on its own address rather than baseUrl. A null
	 * json leaves the builder's default GET, and otherwise the request is a JSON POST.
	 */
	private HttpResponse<String> send(String url, String json) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		if (json != null) {
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
