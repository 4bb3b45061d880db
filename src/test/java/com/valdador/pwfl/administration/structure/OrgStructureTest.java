/*
 * Exercises organisational units, positions and roles through both the Struts pages and the JSON
 * API, checking the results in the database. Each test first inserts its own units, positions,
 * users and roles with JDBC helpers, with the per-instance suffix run in every symbol. It then
 * drives the page or endpoint and reads the rows back through idOf, unitName or longValue.
 * Searching by run narrows lists and pickers to this test's rows. Every test logs in as the
 * administrator first, because the pages and API calls use the session.
 */
package com.valdador.pwfl.administration.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;

import org.displaytag.util.ParamEncoder;
import org.junit.jupiter.api.Test;

/**
 * Organisation structure: organisational units (edit page), positions (edit page), org structure
 * lists and pickers, admin list search and paging helpers, organisational units API, positions API,
 * roles API.
 */
class OrgStructureTest extends WebAppTestBase {

	/**
	 * Parses the JSON bodies returned by the API endpoints.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * JUnit creates a new instance for each test method by default, so every test gets its own
	 * base-36 suffix, and symbols such as "P-" + run do not clash with rows left by earlier runs.
	 */
	private final String run = Long.toString(System.nanoTime(), 36);

	@Test
	void organisationalUnitsApiListsAndDeletesFreeingSubUnitsAndPositions() throws Exception {
		login("admin", "enhydra");
		long parent = insertUnit("Parent", "P-" + run, null);
		long child = insertUnit("Child", "CH-" + run, parent);
		long position = insertPosition("Clerk", "POS-" + run, parent, null);
		// Searching by run matches both units. Sorting by symbol puts "CH-..." before "P-...", so
		// data[0] is the child, and its higherOrganizationalUnit must be the parent.
		JsonNode list = JSON.readTree(get("/api/organizationalUnits?symbol=" + run + "&sortBy=symbol").body());
		assertEquals(2, list.get("total").asInt(), list.toString());
		assertEquals("CH-" + run, list.get("data").get(0).get("symbol").asText());
		assertEquals("P-" + run, list.get("data").get(0).get("higherOrganizationalUnit").get("symbol").asText());

		// Deleting the parent must remove its row and set the child's higher-unit reference and
		// the position's unit to NULL, not delete those rows.
		assertEquals(200, send("DELETE", "/api/organizationalUnits/" + parent, null).statusCode());
		assertNull(unitName(parent));
		assertNull(longValue("select higher_org_unit_id from pm_organizational_units where id = ?", child));
		assertNull(longValue("select org_unit_id from pm_positions where id = ?", position));
		// A unit that is already gone gives 404, not 200.
		assertEquals(404, send("DELETE", "/api/organizationalUnits/" + parent, null).statusCode());
	}

	@Test
	void organisationalUnitsApiCreatesAndChangesUnits() throws Exception {
		login("admin", "enhydra");
		long parent = insertUnit("Board", "BRD-" + run, null);
		// The name is sent with spaces around it; the stored name "Sales" shows that it is
		// trimmed.
		HttpResponse<String> created = postJson("/api/organizationalUnits", "{\"organizationalUnitName\": \" Sales \", "
				+ "\"organizationalUnitSymbol\": \"SAL-" + run + "\", \"higherOrganizationalUnitId\": " + parent + "}");
		assertEquals(201, created.statusCode(), created.body());
		long unit = idOf("pm_organizational_units", "SAL-" + run);
		assertEquals("Sales", unitName(unit));
		assertEquals(parent, longValue("select higher_org_unit_id from pm_organizational_units where id = ?", unit));
		// A second unit with the same symbol is refused with 400.
		assertEquals(400, postJson("/api/organizationalUnits", "{\"organizationalUnitName\": \"Other\", "
				+ "\"organizationalUnitSymbol\": \"SAL-" + run + "\"}").statusCode());

		// PATCH changes both name and symbol, and the row keeps its id, which is checked by
		// finding the same id under the new symbol.
		HttpResponse<String> changed = send("PATCH", "/api/organizationalUnits/" + unit, "{\"organizationalUnitName\": \"Sales and marketing\", "
				+ "\"organizationalUnitSymbol\": \"SAM-" + run + "\", \"higherOrganizationalUnitId\": " + parent + "}");
		assertEquals(200, changed.statusCode(), changed.body());
		assertEquals("Sales and marketing", unitName(unit));
		assertEquals(unit, idOf("pm_organizational_units", "SAM-" + run));
	}

	@Test
	void positionsApiCreatesAssignsListsAndDeletesPositions() throws Exception {
		login("admin", "enhydra");
		long unit = insertUnit("Purchasing", "PUR-" + run, null);
		long role = insertRole("buyer_" + run);
		String user = insertUser("buyer" + run, "secret");
		// rolesId lists role ids to link to the new position; one id gives one pm_position_roles
		// row.
		HttpResponse<String> created = postJson("/api/positions", "{\"positionName\": \"Buyer\", \"positionSymbol\": \"BUY-" + run
				+ "\", \"organizationalUnitId\": " + unit + ", \"rolesId\": [" + role + "]}");
		assertEquals(201, created.statusCode(), created.body());
		long position = idOf("pm_positions", "BUY-" + run);
		assertEquals(1L, longValue("select count(*) from pm_position_roles where position_id = ?", position));
		// A duplicate position symbol is refused with 400, as it is for units.
		assertEquals(400, postJson("/api/positions", "{\"positionName\": \"Other\", \"positionSymbol\": \"BUY-" + run + "\"}").statusCode());

		long userId = idOf("usertable", user);
		// Assignment is sent as form fields, not JSON. Once assigned, the position appears in the
		// list with its user, unit and role, and is missing from the available search (total 0).
		assertEquals(200, post("/api/positions/assign", Map.of("userId", "" + userId, "positionId", "" + position)).statusCode());
		JsonNode row = JSON.readTree(get("/api/positions?symbol=BUY-" + run).body()).get("data").get(0);
		assertEquals(user, row.get("user").get("userName").asText(), row.toString());
		assertEquals("PUR-" + run, row.get("organizationalUnit").get("symbol").asText());
		assertEquals("buyer_" + run, row.get("roles").get(0).get("roleId").asText());
		assertEquals("BUY-" + run, JSON.readTree(get("/api/positions/user?userId=" + userId).body()).get(0).get("symbol").asText());
		assertEquals(0, JSON.readTree(get("/api/positions/available/ilike?symbolQuery=BUY-" + run + "&start=0&limit=5").body()).get("total").asInt());

		// Detaching clears user_id, and the position counts as available again (total 1). Deleting
		// it removes the row, and a second delete gives 404.
		assertEquals(200, post("/api/positions/detach", Map.of("positionId", "" + position)).statusCode());
		assertNull(longValue("select user_id from pm_positions where id = ?", position));
		assertEquals(1, JSON.readTree(get("/api/positions/available/ilike?symbolQuery=BUY-" + run + "&start=0&limit=5").body()).get("total").asInt());
		assertEquals(200, send("DELETE", "/api/positions/" + position, null).statusCode());
		assertEquals(0L, longValue("select count(*) from pm_positions where id = ?", position));
		assertEquals(404, send("DELETE", "/api/positions/" + position, null).statusCode());
	}

	@Test
	void positionSearchPagesAndSortsByTheDisplayTableParameters() throws Exception {
		login("admin", "enhydra");
		// The symbols are zero-padded, PG-run-00 to PG-run-20, so their text order matches the
		// number and a descending sort puts 20 first.
		for (int i = 0; i < 21; i++) {
			insertPosition("Paged", String.format("PG-%s-%02d", run, i), null, null);
		}
		// admin has the default page size, 20; column 2 is the symbol, order 1 descending
		ParamEncoder table = new ParamEncoder("group");
		String first = post("/SearchPosition.do", Map.of("searchPositionSymbol", "PG-" + run, table.encodeParameterName("s"), "2",
				table.encodeParameterName("o"), "1")).body();
		// 21 matches with a page size of 20 must report the total of 21 and render 20 symbol
		// cells; splitting on the cell tag yields one more piece than there are cells.
		assertTrue(first.contains("data-page-size=\"20\" data-total=\"21\""), first);
		assertEquals(20, first.split("<td class=\"symbol\">").length - 1, first);
		// With descending order, PG-...-20 must appear above PG-...-01 on the first page.
		assertTrue(first.indexOf(">PG-" + run + "-20</a>") < first.indexOf(">PG-" + run + "-01</a>"), first);
		// a display-table link keeps the search of the session
		String second = get("/SearchPosition.do?sourceDisplayTag=true&" + table.encodeParameterName("p") + "=2&"
				+ table.encodeParameterName("s") + "=2&" + table.encodeParameterName("o") + "=1").body();
		// The GET carries no search symbol, so page 2 only narrows to these rows because the
		// search is kept in the session; it holds the single remaining row, -00.
		assertEquals(1, second.split("<td class=\"symbol\">").length - 1, second);
		assertTrue(second.contains(">PG-" + run + "-00</a>"), second);
	}

	@Test
	void unitEditPageShowsTheStoredUnit() throws Exception {
		login("admin", "enhydra");
		long parent = insertUnit("Board", "BRD-" + run, null);
		long unit = insertUnit("Finance", "FIN-" + run, parent);
		// The edit page must show the stored name and symbol as input values, and the parent
		// unit's symbol somewhere on the page.
		HttpResponse<String> page = get("/EditOrgUnit.do?orgUnitId=" + unit);
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("value=\"Finance\""), page.body());
		assertTrue(page.body().contains("value=\"FIN-" + run + "\""), page.body());
		assertTrue(page.body().contains("BRD-" + run), page.body());
	}

	@Test
	void positionEditPageShowsUnitUserAndRoles() throws Exception {
		login("admin", "enhydra");
		String user = insertUser("holder" + run, "secret");
		long unit = insertUnit("Legal", "LEG-" + run, null);
		// The position is created already held by the user, and the role is linked directly in
		// pm_position_roles, so the page only reads what the database holds.
		long position = insertPosition("Lawyer", "LAW-" + run, unit, user);
		long role = insertRole("lawyer_" + run);
		attach(position, role);
		HttpResponse<String> page = get("/EditPosition.do?positionId=" + position);
		assertEquals(200, page.statusCode());
		String body = page.body();
		assertTrue(body.contains("value=\"LAW-" + run + "\""), body);
		assertTrue(body.contains("LEG-" + run), body);
		assertTrue(body.contains(user), body);
		assertTrue(body.contains("lawyer_" + run), body);
	}

	@Test
	void structureListsAndPickersFilterBySearch() throws Exception {
		login("admin", "enhydra");
		long unit = insertUnit("Logistics", "LOG-" + run, null);
		insertUnit("Other", "OTH-" + run, null);
		long director = insertPosition("Head", "HEAD-" + run, unit, null);
		insertPosition("Driver", "DRV-" + run, unit, insertUser("driver" + run, "secret"));
		// Making HEAD the unit's director gives the director picker exactly one position to offer
		// among this test's rows.
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(
				"update pm_organizational_units set director_position_id = ? where id = ?")) {
			ps.setLong(1, director);
			ps.setLong(2, unit);
			ps.executeUpdate();
		}

		// clearForm=true drops any search kept in the session, so both units are listed.
		String all = get("/OrganizationalUnits.do?clearForm=true").body();
		assertTrue(all.contains(">LOG-" + run + "</a>") && all.contains(">OTH-" + run + "</a>"), all);
		// A search by the LOG symbol keeps that unit and leaves OTH out.
		String found = post("/SearchOrgUnit.do", Map.of("searchOrgUnitSymbol", "LOG-" + run)).body();
		assertTrue(found.contains(">LOG-" + run + "</a>"), found);
		assertFalse(found.contains(">OTH-" + run + "</a>"), found);
		assertEquals(200, get("/Positions.do").statusCode());

		// The type parameter chooses which list GetOrgStructDataList returns; cell matches the
		// exact symbol cell, so a prefix of another symbol cannot match.
		String units = post("/GetOrgStructDataList.do", Map.of("type", "orgUnitList", "searchOrgUnitSymbol", "LOG-" + run)).body();
		assertTrue(units.contains(cell("LOG-")), units);
		assertFalse(units.contains(cell("OTH-")), units);
		// the director picker offers only positions that direct a unit, the tab picker only positions without a user
		String directors = post("/GetOrgStructDataList.do", Map.of("type", "directorPositionList", "searchPositionSymbol", run)).body();
		assertTrue(directors.contains(cell("HEAD-")), directors);
		assertFalse(directors.contains(cell("DRV-")), directors);
		String free = post("/GetOrgStructDataList.do", Map.of("type", "positionListTab", "searchPositionSymbol", run)).body();
		assertTrue(free.contains(cell("HEAD-")), free);
		assertFalse(free.contains(cell("DRV-")), free);
		insertRole("picked_" + run);
		// The search text is uppercase while the role id is stored in lowercase, so a match shows
		// the role search ignores case; a different name must not match.
		String roles = post("/GetOrgStructDataList.do", Map.of("type", "roleList", "searchRoleName", "PICKED_" + run)).body();
		assertTrue(roles.contains("<td class=\"roleId\">picked_" + run), roles);
		roles = post("/GetOrgStructDataList.do", Map.of("type", "roleList", "searchRoleName", "other_" + run)).body();
		assertFalse(roles.contains("<td class=\"roleId\">picked_" + run), roles);
	}

	@Test
	void rolesApiAttachesAndDetachesRolesOfPosition() throws Exception {
		login("admin", "enhydra");
		long position = insertPosition("Auditor", "AUD-" + run, null, null);
		long role = insertRole("auditor_" + run);
		// PUT links the role to the position and DELETE unlinks it. An unknown role id gives 400
		// for both and leaves the link count at 1.
		assertEquals(200, send("PUT", "/api/roles/position/" + position + "/role/" + role, null).statusCode());
		assertEquals(1L, longValue("select count(*) from pm_position_roles where position_id = ?", position));
		HttpResponse<String> unknown = send("PUT", "/api/roles/position/" + position + "/role/999999999", null);
		assertEquals(400, unknown.statusCode(), unknown.body());
		assertEquals(400, send("DELETE", "/api/roles/position/" + position + "/role/999999999", null).statusCode());
		assertEquals(1L, longValue("select count(*) from pm_position_roles where position_id = ?", position));
		assertEquals(200, send("DELETE", "/api/roles/position/" + position + "/role/" + role, null).statusCode());
		assertEquals(0L, longValue("select count(*) from pm_position_roles where position_id = ?", position));
	}

	// ------------------------------------------------------------------ data

	private String cell(String symbolPrefix) {
		// Exact symbol cell of a row whose symbol is the prefix followed by run.
		return "<td class=\"symbol\">" + symbolPrefix + run + "</td>";
	}

	/**
	 * Sends any HTTP method with the JSON content type; a null json sends an empty body.
	 */
	private HttpResponse<String> send(String method, String path, String json) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path)).header("Content-Type", "application/json");
		request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Creates an active user whose password is the Base64 SHA-256 digest of the given text, and
	 * returns the name so callers can use it as a key.
	 */
	private static String insertUser(String userName, String password) throws Exception {
		String digest = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("insert into usertable "
				+ "(userid, firstname, lastname, password, email, active) values (?, ?, ?, ?, ?, true)")) {
			ps.setString(1, userName);
			ps.setString(2, "First");
			ps.setString(3, userName);
			ps.setString(4, digest);
			ps.setString(5, userName + "@example.com");
			ps.executeUpdate();
		}
		return userName;
	}

	private static long insertUnit(String name, String symbol, Long higher) throws Exception {
		// A null higher id makes a top-level unit.
		return insert("insert into pm_organizational_units (name, symbol, higher_org_unit_id) values (?, ?, ?)", name, symbol, higher);
	}

	private static long insertPosition(String name, String symbol, Long unit, String userName) throws Exception {
		// The holder is found by user name in a subselect; a null or unknown name makes it return
		// no row, which leaves user_id NULL.
		return insert("insert into pm_positions (name, symbol, org_unit_id, user_id) values (?, ?, ?, "
				+ "(select objectid from usertable where userid = ?))", name, symbol, unit, userName);
	}

	private static long insertRole(String roleId) throws Exception {
		// Roles get a fixed package and process id, and the role id is also used as the role name,
		// so picker searches by name match the id.
		return insert("insert into pm_roles (package_id, process_def_id, role_id, role_name) values (?, ?, ?, ?)",
				"pkg", "proc", roleId, roleId);
	}

	private static void attach(long position, long role) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(
				"insert into pm_position_roles (position_id, role_id) values (?, ?)")) {
			ps.setLong(1, position);
			ps.setLong(2, role);
			ps.executeUpdate();
		}
	}

	/**
	 * Binds values in order, runs the insert and returns the generated key read from the column
	 * "id", so it only suits tables whose key column has that name.
	 */
	private static long insert(String sql, Object... values) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getLong("id");
			}
		}
	}

	private static long idOf(String table, String key) throws Exception {
		// Users are looked up by userid and return objectid; every other table is looked up by
		// symbol and returns id.
		String sql = "usertable".equals(table) ? "select objectid from usertable where userid = ?" : "select id from " + table + " where symbol = ?";
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/**
	 * Returns null when no unit has that id, which is how deletion is checked.
	 */
	private static String unitName(long id) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("select name from pm_organizational_units where id = ?")) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * getLong returns 0 for SQL NULL, so wasNull tells a NULL column from a real 0, and the method
	 * returns null in that case.
	 */
	private static Long longValue(String sql, long id) throws Exception {
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				long value = rs.getLong(1);
				return rs.wasNull() ? null : value;
			}
		}
	}
}
