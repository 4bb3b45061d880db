/*
 * Uploads and loads the test package once, keeping its ids in static fields, and has each test
 * drive one admin page for that process. Each test checks the rendered text and, where the page
 * writes, the pm_ tables directly. Later tests reuse the same package and see any rows that
 * earlier tests left, so tests either make names unique with System.nanoTime or remove what they
 * add. Pages are matched as plain text with contains or with a regular expression that spans
 * lines.
 */
package com.talrarex.struts.action;

import static com.talrarex.servlet.packages.XpdlRepository.PACKAGE_SERVLET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.archive.DocumentSetRows;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Process-definition administration pages on a loaded test package (xpdl/order.xpdl): details, activity list
 * and activity e-mail, process document classes, deleting a process access right, user-variable
 * replacement rules, processes the user may start, process and task display settings, process
 * variables, replacements and new assignment, the definition's tabs, the colour picker.
 */
class ProcessDefinitionAdminTest extends WebAppTestBase {

	/**
	 * Static because JUnit makes a new instance for each test method by default; this is how the
	 * loaded package carries over to later tests.
	 */
	private static String packageId;
	private static String processId;

	/**
	 * Logs in before every test; the upload and loadPackage run only while packageId is still
	 * null.
	 */
	@BeforeEach
	void logInAndLoadPackage() throws Exception {
		login("admin", "enhydra");
		if (packageId == null) {
			packageId = XpdlRepository.uniqueId("th_order");
			XpdlRepository.put(home, "order.xpdl", "th_order", packageId, packageId + ".xpdl");
			post(PACKAGE_SERVLET, Map.of("actionType", "loadPackage", "xpdlname", packageId + ".xpdl"));
			// The process id is the package id with "_process" appended: for package P it is
			// P_process.
			processId = packageId + "_process";
		}
	}

	@Test
	void definitionDetailsActivitiesAndActivityMail() throws Exception {
		String details = get("/EditProcess.do?procTypeId=" + processId + "&processPackageId=" + packageId).body();
		assertTrue(details.contains("imageName: " + processId) && details.contains("<li>register: Register order</li>")
				&& details.contains("<li>approve: Approve order</li>"), details);
		assertTrue(get("/Activities.do?procTypeId=" + processId).body().contains("processDefinitionId: " + processId));
		String activity = get("/EditActivity.do?procTypeId=" + processId + "&activityId=approve").body();
		// (?s) lets .* cross line breaks. The notification table must hold a single one-line
		// header row and no rows for approve.
		assertTrue(activity.contains("activityId: approve") && activity.matches("(?s).*<table id=\"userEmailNotification\">\\s*<tr><th>[^\\n]*</tr>\\s*</table>.*"), activity);
	}

	@Test
	void documentClassIsAssignedOnceAndRemoved() throws Exception {
		String className = "def-class-" + System.nanoTime();
		long classId = DocumentSetRows.documentClass(className);
		get("/ChangeProcessDocumentClassType.do?procTypeId=" + processId + "&processDocClassType=selected");
		Map<String, String> form = Map.of("procTypeId", processId, "processDefId", processId, "docclassId", String.valueOf(classId));
		assertTrue(post("/AddProcessDocumentClass.do", form).body().contains("Document class was added"));
		// A second identical add must be refused, and exactly one row may remain.
		assertTrue(post("/AddProcessDocumentClass.do", form).body().contains("A document class with this name already exists"));
		List<String> assigned = strings("select id from pm_processdocclasses where processdefid = ?", processId);
		assertEquals(1, assigned.size());
		// The list shows assignment id and class name as id:name.
		assertTrue(get("/ProcessDocumentClass.do?procTypeId=" + processId).body().contains("<li>" + assigned.get(0) + ":" + className + "</li>"));
		String picker = get("/AddingNewProcessDocumentClass.do?procTypeId=" + processId).body();
		assertTrue(picker.contains("procTypeId: " + processId) && picker.contains("<li>" + classId + ":" + className + "</li>"), picker);

		get("/DeleteProcessDocumentClass.do?procTypeId=" + processId + "&procDocClassId=" + assigned.get(0));
		assertEquals(List.of(), strings("select id from pm_processdocclasses where processdefid = ?", processId));
	}

	@Test
	void accessRightOfAUserIsDeleted() throws Exception {
		String user = "def_user_" + System.nanoTime();
		// Two rights, view and create, for the same user on this process. No pm_rights row may
		// remain for the user after the delete.
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement("insert into pm_rights (rightlevel, resourcename, isgroup) values (?, ?, false)")) {
			for (String right : List.of("view", "create")) {
				ps.setString(1, "system.workflow.processes." + right + "." + processId);
				ps.setString(2, user);
				ps.executeUpdate();
			}
		}
		assertTrue(get("/ProcessProtection.do?procTypeId=" + processId).body().contains("procTypeId: " + processId));

		String page = get("/DeleteProcessProtection.do?procTypeId=" + processId + "&isGroup=false&userId=" + user).body();
		// Besides the message, no list item may begin with the user followed by |.
		assertTrue(page.contains("Right was deleted") && !page.contains("<li>" + user + "|"), page);
		assertEquals(List.of(), strings("select rightlevel from pm_rights where resourcename = ?", user));
	}

	@Test
	void replacementRuleIsAddedOnceAndDeleted() throws Exception {
		Map<String, String> form = Map.of("processDefId", processId, "variableName", "customer", "informationType", "EMAIL");
		String added = post("/AddVariableAssignment.do", form).body();
		assertTrue(added.contains("The replacement variable was added") && added.contains("customer"), added);
		assertTrue(post("/AddVariableAssignment.do", form).body().contains("The replacement variable already exists"));
		// Joined in SQL as id:variable:type, e.g. 12:customer:EMAIL; the id is taken back by
		// splitting on :.
		List<String> rules = strings("select id || ':' || variableid || ':' || type from pm_replacements where processdefid = ?", processId);
		assertEquals(1, rules.size());
		assertTrue(rules.get(0).endsWith(":customer:EMAIL"));

		String deleted = get("/DeleteVariableAssignment.do?processDefId=" + processId + "&replacementId=" + rules.get(0).split(":")[0]).body();
		assertTrue(deleted.contains("The replacement variable was deleted"), deleted);
		assertEquals(List.of(), strings("select id from pm_replacements where processdefid = ?", processId));
	}

	@Test
	void loadedProcessIsOfferedToStart() throws Exception {
		assertTrue(get("/ViewProcessesToStart.do").body().contains("<li>" + processId + "</li>"));
		assertEquals(200, get("/ShowViewProcessesToStart.do").statusCode());
		assertTrue(get("/Processes.do").body().contains("<h1>Processes</h1>"));
	}

	@Test
	void processAndTaskSettingsAreSavedAndShown() throws Exception {
		// Defaults shown before any save: no password to accept tasks, the map panel shown and an
		// empty abbreviation.
		String defaults = get("/ProcessSettings.do?procTypeId=" + processId).body();
		assertTrue(defaults.contains("<li>acceptTaskWithPassword=false</li>") && defaults.contains("<li>showMapPanel=true</li>")
				&& defaults.contains("<li>processAbbreviation=</li>"), defaults);

		// Map.of takes at most ten pairs, and this one is full, so the remaining fields go in with
		// putAll on a mutable HashMap.
		Map<String, String> settings = new HashMap<>(Map.of("procTypeId", processId, "acceptTaskWithPassword", "true",
				"notifs", "false", "futureTasks", "true", "showDocumentsPanel", "false", "showInfoPanel", "true",
				"showDescriptionPanel", "true", "showHistoryPanel", "true", "showMapPanel", "false", "allowMobile", "false"));
		settings.putAll(Map.of("icon", "FOLDER", "iconColor", "RED", "processAbbreviation", " ord "));
		assertTrue(post("/SaveProcessSettings.do", settings).body().contains("id=\"message\""));
		String saved = get("/ProcessSettings.do?procTypeId=" + processId).body();
		// " ord " must come back trimmed and upper-cased as ORD.
		assertTrue(saved.contains("<li>acceptTaskWithPassword=true</li>") && saved.contains("<li>showMapPanel=false</li>")
				&& saved.contains("<li>processAbbreviation=ORD</li>") && saved.contains("<li>allowMobile=false</li>"), saved);

		// The second save is the task variant for approve with a blank abbreviation.
		// pm_processdata must afterwards still hold exactly one ORD.
		settings.putAll(Map.of("taskProcess", "true", "taskName", "approve", "taskTabSettingsVisability", "true", "processAbbreviation", ""));
		post("/SaveProcessSettings.do", settings);
		String task = get("/TaskSettings.do?procTypeId=" + processId + "&taskName=approve").body();
		assertTrue(task.contains("<li>manageTaskVisability=true</li>") && task.contains("<li>showDocumentsPanel=false</li>"), task);
		assertEquals(List.of("ORD"), strings("select processfieldvalue from pm_processdata where processtypename = ? "
				+ "and processfieldname = 'processAbbreviation'", processId));
	}

	@Test
	void variablesReplacementsAndNewAssignmentPages() throws Exception {
		String variables = get("/ProcessVariables.do?procTypeId=" + processId + "&processPackageId=" + packageId).body();
		assertTrue(variables.contains("<li>customer|") && variables.contains("<li>amount|"), variables);
		assertTrue(get("/ReplaceVariables.do?procTypeId=" + processId).body().contains("procTypeId: " + processId));
		String assignment = get("/NewVariableAssignment.do?procTypeId=" + processId).body();
		assertTrue(assignment.contains("customer") && assignment.contains("amount"), assignment);
	}

	@Test
	void mailNotificationAndParticipantTabs() throws Exception {
		String mail = get("/ProcessEmailNotificaton.do?procTypeId=" + processId + "&processPackageId=" + packageId).body();
		// Same pattern as for activity e-mail: only a single header row, no notification rows, and
		// the package id on the page.
		assertTrue(mail.matches("(?s).*<table id=\"alNotificationInfo\">\\s*<tr><th>[^\\n]*</tr>\\s*</table>.*") && mail.contains("processPackageId: " + packageId), mail);
		String participants = get("/GetParticipants.do?processName=" + processId).body();
		assertTrue(participants.contains("<td>clerk</td><td>Clerk</td>"), participants);
		assertTrue(get("/api/processes/" + processId + "/participants").body().contains("{\"id\":\"clerk\",\"name\":\"Clerk\"}"));
		// With the process name *, the clerk participant must not be listed.
		assertFalse(get("/GetParticipants.do?processName=*").body().contains("clerk"));
	}

	@Test
	void colourPickerReadsThePalette() throws Exception {
		// The picker page at offset 0,0 must contain the colour #ff0000.
		assertTrue(get("/ColorPicker.do?offsetX=0&offsetY=0").body().contains("color: #ff0000"));
	}

	/**
	 * Binds the single string parameter and collects the first column of every row in result
	 * order; the list is empty when nothing matches.
	 */
	private static List<String> strings(String sql, String parameter) throws Exception {
		List<String> values = new ArrayList<>();
		try (Connection db = db(); PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setString(1, parameter);
			try (ResultSet rows = ps.executeQuery()) {
				while (rows.next()) {
					values.add(rows.getString(1));
				}
			}
		}
		return values;
	}
}
