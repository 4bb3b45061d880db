/*
 * Checks that the by-variable process search sorts its results by a shown process column. Two
 * processes of one freshly opened package are created and renamed in the database, so the later
 * one sorts first by name. The search is then posted with the encoded sort parameters of the
 * "task" table.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.search.SearchModels;
import com.valdador.pwfl.search.SearchTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.Test;

/** The search of processes of one definition by their variables (SearchByVariable.do). */
class SearchByVariableTest extends SearchTestBase {

	@Test
	void resultsAreSortedByAShownProcessColumn() throws Exception {
		// A unique package id keeps this package apart from those opened by other runs.
		String packageId = XpdlRepository.uniqueId("th_order");
		XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
		Shark.getInstance().getAdminInterface().getPackageAdministration().openPkg(
				home.resolve("xpdl").resolve(packageId + ".xpdl").toString());
		SharkConnection connection = Shark.getInstance().getSharkConnection();
		connection.connect("admin", "", "", null);
		String older = named(connection, packageId, "b order");
		String newer = named(connection, packageId, "a order");
		login("admin", "enhydra");

		ParamEncoder table = new ParamEncoder("task");
		// ParamEncoder derives the table-specific names of the displaytag sort and order
		// parameters. The search is limited to the definition of the older process, which the
		// newer one shares.
		String body = post("/SearchByVariable.do", Map.of("source", "search", "lines[0].varName", "ProcessName",
				"lines[0].varValue", SearchModels.definitionOf(older), "show_procName", "on",
				table.encodeParameterName("s"), "2", table.encodeParameterName("o"), "2")).body();
		int first = body.indexOf("<td>" + newer + "</td>");
		// The process named "a order" must come before "b order" although it was created second,
		// so creation order alone cannot pass the check.
		assertTrue(first > 0 && first < body.indexOf("<td>" + older + "</td>"), body);
	}

	/**
	 * Creates a process of the package without starting it, overwrites its name in the processes
	 * table and returns the process key.
	 */
	private static String named(SharkConnection connection, String packageId, String name) throws Exception {
		String processId = connection.createProcess(packageId, packageId + "_process").key();
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("update processes set name = ? where id = ?")) {
			ps.setString(1, name);
			ps.setString(2, processId);
			ps.executeUpdate();
		}
		return processId;
	}
}
