/*
 * Drives the package-processes servlet over HTTP and checks the result in the database. Each test
 * loads a fresh copy of the order package through the package management servlet and starts
 * processes with CreateProcess.do. It then loads the second template under the same Id, so a
 * version 2 exists before any move. The value helper reads the stored state straight from the
 * tables, so the assertions do not rest only on the servlet's answers. Removal is asked for
 * version 2 because the moved process belongs to it by then.
 */
package com.talrarex.servlet.packages;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Processes of a package version (PackageProcessesServlet): the list of a version's processes, moving them to
 * a newer version (refused while the versions differ, then forced; all of a version to the newest, then polled), and
 * deleting them.
 */
class PackageProcessesTest extends WebAppTestBase {

	private static final String SERVLET = "/com.talrarex.servlet.packages.PackageProcessesServlet.customServlet";

	@Test
	void listMoveAndDeleteTheProcessesOfAVersion() throws Exception {
		login("admin", "enhydra");
		// The Id is unique, and XpdlRepository.put writes the template with "th_order" replaced by
		// it, so the package cannot clash with packages that earlier runs left in the database.
		// The file name uses the same Id, so loadPackage can find it by xpdlname.
		String id = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", id, id + ".xpdl");
		assertEquals("{success:true}", post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", id + ".xpdl")).body());
		// CreateProcess.do answers with a 302 redirect after it starts the process. The definition
		// Id is the package Id plus "_process", as the template's process Id reads after the
		// replacement.
		assertEquals(302, post("/CreateProcess.do", Map.of("processId", id + "_process")).statusCode());
		// The package is fresh and holds only the one process just started, so the first row found
		// by packageid is that process.
		String processId = value("SELECT p.id FROM processes p JOIN processdefinitions d ON d.objectid = p.processdefinition"
				+ " WHERE d.packageid = ?", id);

		HttpResponse<String> list = get(SERVLET + "?packageId=" + id + "&packageVersion=1&start=0&limit=10&sort=created&dir=ASC");
		assertEquals(200, list.statusCode());
		// The body is checked only by its prefix, so the fields after procDefId need not match,
		// while the count and the first entry must.
		assertTrue(list.body().startsWith("{\"results\":1,\"processes\":[{\"id\":\"" + processId + "\",\"procDefId\":\"" + id + "_process\""),
				list.body());
		// An unknown package Id is answered with status 400 instead of an empty list.
		assertEquals(400, get(SERVLET + "?packageId=th_no_such_package&packageVersion=1").statusCode());

		// The same file is overwritten with the second template and loaded again, which gives the
		// package a version 2. The move to "2" below depends on this step.
		XpdlRepository.put(home, "order-v2.xpdl", "th_order", id, id + ".xpdl");
		post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", id + ".xpdl"));
		String selected = "[{\"id\":\"" + processId + "\",\"procDefId\":\"" + id + "_process\"}]";
		// The processes parameter is a JSON array of id and procDefId pairs, the same shape the
		// list returns.
		Map<String, String> move = Map.of("actionType", "version", "version", "2", "packageId", id, "packageVersion", "1", "processes", selected);
		String refused = post(SERVLET, move).body();
		// Without force, the move is refused with reason "compatibility", because version 2 drops
		// activity approve. The query after it confirms that the process still points to version
		// 1.
		assertTrue(refused.startsWith("{\"success\":false, \"reason\":\"compatibility\"") && refused.contains("activity approve is removed"), refused);
		assertEquals("1", value("SELECT d.processdefinitionversion FROM processes p JOIN processdefinitions d ON d.objectid = p.processdefinition"
				+ " WHERE p.id = ?", processId));

		// Map.of gives an immutable map, so a HashMap copy is needed before force can be added.
		Map<String, String> forced = new HashMap<>(move);
		forced.put("force", "true");
		String moved = post(SERVLET, forced).body();
		// An empty failureIds array means no selected process failed to move.
		assertTrue(moved.contains("\"success\":true") && moved.contains("\"failureIds\":[]"), moved);
		assertEquals("2", value("SELECT d.processdefinitionversion FROM processes p JOIN processdefinitions d ON d.objectid = p.processdefinition"
				+ " WHERE p.id = ?", processId));

		Map<String, String> remove = Map.of("actionType", "remove", "packageId", id, "packageVersion", "2", "processes", selected);
		assertEquals("{success:true, total:1 }", post(SERVLET, remove).body());
		// value returns null when no row matches, so null here means the process row is gone.
		assertEquals(null, value("SELECT id FROM processes WHERE id = ?", processId));
	}

	@Test
	void newestMovesEveryProcessOfTheVersionAndCheckFindsTheTaskDone() throws Exception {
		login("admin", "enhydra");
		String id = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", id, id + ".xpdl");
		post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", id + ".xpdl"));
		post("/CreateProcess.do", Map.of("processId", id + "_process"));
		post("/CreateProcess.do", Map.of("processId", id + "_process"));
		XpdlRepository.put(home, "order-v2.xpdl", "th_order", id, id + ".xpdl");
		post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", id + ".xpdl"));

		// The newest action takes no processes list and works on the whole of version 1. Force is
		// given because version 2 removes an activity, which the earlier test showed is otherwise
		// refused.
		String moved = post(SERVLET, Map.of("actionType", "newest", "packageId", id, "packageVersion", "1", "force", "true")).body();

		assertTrue(moved.contains("\"success\":true") && moved.contains("\"failureIds\":[]"), moved);
		// string_agg over the distinct versions gives just "2" only when both processes are on
		// version 2. Any process left on version 1 would add a second value to the list.
		assertEquals("2", value("SELECT string_agg(DISTINCT d.processdefinitionversion, ',') FROM processes p"
				+ " JOIN processdefinitions d ON d.objectid = p.processdefinition WHERE d.packageid = ?", id));
		assertEquals("{\"success\":true}", post(SERVLET, Map.of("actionType", "check", "packageId", id, "packageVersion", "1")).body());
		// A remove request without a processes parameter is refused with status 400.
		assertEquals(400, post(SERVLET, Map.of("actionType", "remove", "packageId", id, "packageVersion", "2")).statusCode());
	}

	/**
	 * Binds the single parameter as a string and returns the first column of the first row, or
	 * null when there is no row. The connection, the statement and the result set are all closed
	 * by try-with-resources.
	 */
	private static String value(String sql, String parameter) throws Exception {
		try (Connection db = db(); PreparedStatement statement = db.prepareStatement(sql)) {
			statement.setString(1, parameter);
			try (ResultSet rows = statement.executeQuery()) {
				return rows.next() ? rows.getString(1) : null;
			}
		}
	}
}
