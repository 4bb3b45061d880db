/*
 * Checks the mobile task form and the terminal page that picks the admin's open task by process
 * name. Terminal tests copy run/terminal.xpdl under a unique package id, open it in Shark, and
 * create and start one process as admin. They then post the process name to
 * SearchAndProcessActivity.do and look for the activity and variable rows in the response.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.activities;
import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.servlet.packages.XpdlRepository;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.Test;

/**
 * The mobile task form (ProcessActivityMobile.do) and the terminal task pick by process name
 * (SearchAndProcessActivity.do), with a package whose activity shows a process variable (run/terminal.xpdl).
 */
class TaskPickTest extends WebAppTestBase {

	@Test
	void mobileTaskFormOpens() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");
		// The first field of the first pipe-separated activity entry is the activity id.
		String activityId = activities(processId).get(0).split("\\|")[0];

		HttpResponse<String> task = get("/ProcessActivityMobile.do?processId=" + processId + "&activityId=" + activityId);
		assertEquals(200, task.statusCode());
		assertTrue(task.body().contains("activityDefId: register<"), task.body());
	}

	@Test
	void terminalPicksTheUsersTaskByProcessName() throws Exception {
		login("admin", "enhydra");
		String packageId = XpdlRepository.uniqueId("th_terminal");
		// The copy is written into the xpdl folder under home, and openPkg loads it from there by
		// path.
		XpdlRepository.put(home, "../run/terminal.xpdl", "th_terminal", packageId, packageId + ".xpdl");
		Shark.getInstance().getAdminInterface().getPackageAdministration().openPkg(home.resolve("xpdl").resolve(packageId + ".xpdl").toString());
		SharkConnection connection = Shark.getInstance().getSharkConnection();
		connection.connect("admin", "", "", null);
		connection.createProcess(packageId, packageId + "_process").start();

		// The searched name is the package id followed by " process". The picked activity shows
		// the Customer variable with its value.
		HttpResponse<String> task = post("/SearchAndProcessActivity.do", Map.of("procName", packageId + " process"));
		assertEquals(200, task.statusCode());
		assertTrue(task.body().contains("activityName: Pick parts<"), task.body());
		assertTrue(task.body().contains("<td>Customer</td><td>ACME</td>"), task.body());

		// A name that matches no process must not bring up the task.
		HttpResponse<String> none = post("/SearchAndProcessActivity.do", Map.of("procName", "th no such process"));
		assertFalse(none.body().contains("activityName: Register"), none.body());
	}

	@Test
	void terminalShowsThePartsOfAConditionWithoutAnAndLine() throws Exception {
		login("admin", "enhydra");
		String packageId = XpdlRepository.uniqueId("th_terminal");
		XpdlRepository.put(home, "../run/terminal.xpdl", "th_terminal", packageId, packageId + ".xpdl");
		Path xpdl = home.resolve("xpdl").resolve(packageId + ".xpdl");
		// Before the package is opened, two string fields are inserted ahead of DocIds and a
		// Condition attribute is added to the extended attributes. In XML, &#9; is a tab and &#10;
		// a newline. So parts holds tab-separated values, Equivalents pairs A with A2, and the
		// condition lines are "if", "parts", "in", "A,C", an empty line, "ok", "yes" and "no",
		// with no "and" line.
		Files.writeString(xpdl, Files.readString(xpdl).replace("<DataField Id=\"DocIds\"", "<DataField Id=\"parts\" "
				+ "Name=\"Parts\" IsArray=\"FALSE\"><DataType><BasicType Type=\"STRING\"/></DataType><InitialValue>"
				+ "A&#9;Axle&#9;Achse&#9;B&#9;Brake&#9;Bremse</InitialValue></DataField><DataField Id=\"Equivalents\" "
				+ "Name=\"Equivalents\" IsArray=\"FALSE\"><DataType><BasicType Type=\"STRING\"/></DataType><InitialValue>"
				+ "A&#9;A2</InitialValue></DataField><DataField Id=\"DocIds\"").replace("</ExtendedAttributes>",
				"<ExtendedAttribute Name=\"Condition\" Value=\"if&#10;parts&#10;in&#10;A,C&#10;&#10;ok&#10;yes&#10;no\"/>"
				+ "</ExtendedAttributes>"));
		Shark.getInstance().getAdminInterface().getPackageAdministration().openPkg(xpdl.toString());
		SharkConnection connection = Shark.getInstance().getSharkConnection();
		connection.connect("admin", "", "", null);
		connection.createProcess(packageId, packageId + "_process").start();

		HttpResponse<String> task = post("/SearchAndProcessActivity.do", Map.of("procName", packageId + " process"));
		assertEquals(200, task.statusCode(), task.body());
		// Part A must be shown with its equivalent in parentheses, followed by its name Axle.
		assertTrue(task.body().contains("<td>A (A2)</td><td>Axle</td>"), task.body());
	}
}
