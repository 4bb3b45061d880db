/*
 * Builds two of each listed bean (groups, document templates, document views, notifications,
 * report shares and system rights), plus two processes, a report and a saved view. It then loads
 * each listing page. Through shows, every page must contain its expected rows and no text shaped
 * like Object.toString output, a class name followed by @ and a hex hash.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.search.SearchModels;
import com.valdador.pwfl.search.SearchTestBase;

import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Pages that list beans (work list, search and report results, variables, statistics, templates, views, notifications,
 * shares, rights) show their rows, names and values, never a Java object reference.
 */
class ObjectReferencePagesTest extends SearchTestBase {

	/**
	 * An @ followed by at least four lowercase hex digits, as in "Row@1b6d3586". Any other text of
	 * that shape, such as "a@beef", also fails a page.
	 */
	private static final Pattern REFERENCE = Pattern.compile("@[0-9a-f]{4,}");

	@Test
	void pagesShowTheRowsOfTheirLists() throws Exception {
		String first = startedProcess();
		String definition = SearchModels.definitionOf(first);
		// The second process id is everything after processKey= in the Location header, so
		// processKey must be the last parameter there.
		String started = post("/CreateProcess.do", Map.of("processId", definition)).headers().firstValue("Location").orElseThrow();
		String second = started.substring(started.indexOf("processKey=") + "processKey=".length());
		String run = Long.toString(System.nanoTime(), 36);
		post("/SaveReport.do", Map.of("reportName", "fruits" + run, "sqlQuery",
				"select * from (values ('apple', 3), ('pear', 5)) as f (name, qty)", "showFormOnResult", "off", "canFilterResult", "off"));
		String reportId = single("select id from pm_reports where reportname = ?", "fruits" + run);
		// Only the responses of the second loop round are kept, and each must already list both
		// the alpha and the beta names.
		String templates = null, views = null, notifications = null, shares = null, rights = null;
		for (String name : new String[] { "alpha" + run, "beta" + run }) {
			post("/AddGroup.do", Map.of("groupName", name, "groupDescr", name));
			templates = post("/AddDocumentTemplate.do", Map.of("templateName", name, "templatePath", "/tmp/" + name + ".docx",
					"processId", definition)).body();
			views = post("/AddDocumentView.do", Map.of("document_view_name", name, "document_view_desc", "", "proc_def_id",
					definition, "task_def_id", "", "user_id", "", "doc_class_id", "", "is_descending", "on", "showOn", "FORM",
					"amount", "2", "regex", "")).body();
			notifications = post("/AddNotification.do", Map.of("procDefId", definition, "name", name, "subject", "Order", "path",
					"order.html", "condition", "create", "value", "", "activity", "register", "recipientType", "user",
					"recipient", "admin")).body();
			shares = post("/AddReportShare.do?reportId=" + reportId, Map.of("userName", name, "isGroup", "true")).body();
			rights = post("/AddSystemProtection.do", Map.of("userName", name, "systemModule", "system.reports", "isGroup", "true")).body();
		}

		// Both processes and the first task name must appear in the work list for the definition.
		shows(get("/ShowWorkList.do?redirect=ShowCalendar.do&processKey=" + definition).body(), first, second, "Register order");
		shows(get("/AdvanceProcessSearch.do?searchId=" + search(first, false)).body(), first, second, "Order process");
		shows(get("/SearchViewFromUserView.do?viewId=" + saveView(first, "view" + run, false)).body(), first, second, "customer");
		// The rows of the report's inline VALUES query must render as plain table cells.
		shows(get("/ReportCreate.do?reportId=" + reportId).body(), "<td>apple</td><td>3</td>", "<td>pear</td><td>5</td>");
		shows(get("/ShowVariables.do?procId=" + definition).body(), "<td>customer</td><td>Customer</td>", "<td>amount</td><td>Amount</td>");
		shows(post("/Stats.do", Map.of("statType", "procStatPerTask", "startDate", "", "endDate", "")).body(), "Register order");
		// max(id) picks the newest notification named beta plus run, in case several match.
		shows(get("/EditNotification.do?notificationDefId=" + single("select max(id) from pm_notificationdef where name = ?",
				"beta" + run)).body(), "beta" + run, "<td>register</td><td>Register order</td>", "<td>admin</td>");
		for (String page : new String[] { templates, views, notifications, shares, rights }) {
			shows(page, "alpha" + run, "beta" + run);
		}
	}

	/**
	 * Fails on the first reference-shaped match, printing the page, then requires each text in
	 * turn.
	 */
	private static void shows(String page, String... texts) {
		assertFalse(REFERENCE.matcher(page).find(), page);
		for (String text : texts) {
			assertTrue(page.contains(text), text + " missing in " + page);
		}
	}
}
