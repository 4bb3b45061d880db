/*
 * Starts the application once per JVM, when this class is first loaded, and gives each test
 * instance its own HTTP client. The static block writes a fresh home directory holding the
 * database settings and a cipher key, starts the server through WebAppServer and keeps its base
 * URL in a static field that every subclass shares. The request helpers prefix their path with
 * that URL and go through the instance's client, so a login lasts for that instance only. Database
 * helpers open a new JDBC connection on each call, and the caller closes it. withOnlyTheRight
 * changes the administrator's rights rows for the length of a check and then puts them back.
 */
package com.valdador.pwfl.test;

import com.talrarex.util.Authorization;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.function.Executable;

/**
 * Starts the real web application (src/main/webapp with its web.xml) in-process once per run, against the
 * PostgreSQL test database, and drives it over HTTP.
 */
public abstract class WebAppTestBase {

	public static final String DB_URL = System.getProperty("test.db.url", "jdbc:postgresql://localhost:5432/pwfl_test");
	public static final String DB_USER = System.getProperty("test.db.user", "pwfl");
	public static final String DB_PASSWORD = System.getProperty("test.db.password", "pwfl");

	protected static final String LOGIN_SERVLET = "/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet";

	/**
	 * Set once by start() and used by every request helper; it has no trailing slash, so paths
	 * passed in begin with "/".
	 */
	protected static String baseUrl;
	protected static Path home;

	/**
	 * The CookieManager keeps the session cookie, so a login through this client holds for later
	 * requests. Redirects are never followed, so tests see the 302 status and can read its
	 * Location header.
	 */
	protected final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
			.followRedirects(HttpClient.Redirect.NEVER).build();

	static {
		// A static initializer cannot throw checked exceptions. If start fails, the class fails to
		// initialise and none of the tests that extend it can run.
		try {
			start();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void start() throws Exception {
		// Each run gets a new, empty home; only the database carries over between runs.
		home = Files.createTempDirectory("pwfl-home");
		Files.createDirectories(home.resolve("config"));
		URI db = URI.create(DB_URL.substring("jdbc:".length()));
		// The empty last element makes the joined text end with a newline.
		Files.write(home.resolve("config/db.properties"), String.join("\n",
				"database.type=PostgreSQL",
				"database.host=" + db.getHost(),
				"database.port=" + db.getPort(),
				"database.name=" + db.getPath().substring(1),
				"database.username=" + DB_USER,
				"database.password=" + DB_PASSWORD, "").getBytes(StandardCharsets.UTF_8));
		// the database outlives a run: its encrypted secrets (PASSWORD parameters) need the same key in every run
		Files.write(home.resolve("config/textcipher.key"), "cHdmbC13ZWItYXBwLXRlc3RzLWNpcGhlci1rZXktMzI=".getBytes(StandardCharsets.US_ASCII));
		baseUrl = WebAppServer.start(home);
	}

	protected HttpResponse<String> get(String path) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path)).GET().build(),
				HttpResponse.BodyHandlers.ofString());
	}

	protected HttpResponse<String> post(String path, Map<String, String> form) throws IOException, InterruptedException {
		// Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&". For
		// example, {"a": "x y"} becomes "a=x+y". The order of the pairs does not matter to a form
		// post.
		String body = form.entrySet().stream()
				.map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The JSON text goes out exactly as given; nothing is checked or escaped.
	 */
	protected HttpResponse<String> postJson(String path, String json) throws IOException, InterruptedException {
		return client.send(HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Logs this test's client in as the given user through the login servlet that the login page posts to. */
	protected void login(String username, String password) throws IOException, InterruptedException {
		HttpResponse<String> response = post(LOGIN_SERVLET, Map.of("username", username, "password", password));
		// Success is judged from the response body and not from the status code. A failed login
		// stops the test with the servlet's answer in the message.
		if (!response.body().contains("\"success\":true")) {
			throw new IllegalStateException("Login of " + username + " failed: " + response.body());
		}
	}

	/**
	 * Opens a new connection on every call; callers close it with try-with-resources.
	 */
	protected static Connection db() throws SQLException {
		return DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
	}

	/**
	 * Runs the checks while the administrator holds only the given right instead of the whole rights tree: the
	 * unlicensed program lets only the administrator log in, so refusals are checked this way.
	 */
	protected static void withOnlyTheRight(String level, Executable checks) throws Throwable {
		try (Connection db = db()) {
			// The JDBC default of auto-commit makes each statement take effect at once, so the
			// running application sees the change before the checks start.
			execute(db, "delete from pm_rights where resourcename = ? and isgroup = false and rightlevel = ?", "admin", "system");
			execute(db, "insert into pm_rights(rightlevel, resourcename, isgroup) values (?, ?, false)", level, "admin");
			// The cached rights tree is cleared after each change so the next request loads the
			// rows just written.
			Authorization.clearRightsTree("admin");
			try {
				checks.execute();
			} finally {
				// Restoring runs even when a check fails. The insert is guarded by "not exists" so
				// the system right is never doubled. For example, with level "system" the row is
				// deleted here and then inserted again exactly once.
				execute(db, "delete from pm_rights where resourcename = ? and isgroup = false and rightlevel = ?", "admin", level);
				execute(db, "insert into pm_rights(rightlevel, resourcename, isgroup) select ?, ?, false"
						+ " where not exists (select 1 from pm_rights where rightlevel = ? and resourcename = ? and isgroup = false)",
						"system", "admin", "system", "admin");
				Authorization.clearRightsTree("admin");
			}
		}
	}

	/**
	 * Binds the values in order to parameters 1, 2 and so on; setObject leaves the SQL type to the
	 * driver.
	 */
	protected static void execute(Connection db, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	private static String enc(String value) {
		return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
