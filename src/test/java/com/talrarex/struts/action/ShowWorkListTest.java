/*
 * Checks the task inbox pages for an order process the admin has just started. It covers the inbox
 * page, its refresh redirect, the calendar day list for the process definition, and the menu's
 * task tab with the JSON task list behind it. The definition id for the calendar comes from a
 * direct database query in definitionOf.
 */
package com.talrarex.struts.action;

import static com.valdador.pwfl.workflow.activity.transfer.OpenTasks.startOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * Task inbox (ShowWorkList.do): the inbox page, its refresh redirect, the menu's task tab listing the user's
 * open tasks from the inbox API with links to their forms, and the calendar day list of the user's open activities
 * of one process definition.
 */
class ShowWorkListTest extends WebAppTestBase {

	@Test
	void inboxAndCalendarDayListShowTheOpenActivity() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");

		HttpResponse<String> inbox = get("/ShowWorkList.do");
		assertEquals(200, inbox.statusCode());
		assertTrue(inbox.body().contains("activeTab: ShowWorkListAction.do"), inbox.body());

		HttpResponse<String> refresh = get("/ShowWorkList.do?refreshActivities=true");
		assertEquals(302, refresh.statusCode());
		// A refresh request is answered with a redirect to ShowWorkListAction.do rather than a
		// page.
		assertTrue(refresh.headers().firstValue("Location").orElse("").endsWith("/ShowWorkListAction.do"));

		// The calendar day list is reached through the redirect parameter, with the definition id
		// as processKey.
		HttpResponse<String> day = get("/ShowWorkList.do?redirect=ShowCalendar.do&processKey=" + definitionOf(processId));
		assertEquals(200, day.statusCode());
		assertTrue(day.body().contains("iMaxPageSize: 1<"), day.body());
	}

	@Test
	void menuTaskTabListsTheOpenTasks() throws Exception {
		login("admin", "enhydra");
		String processId = startOrder(home, "admin");

		assertEquals(302, get("/ShowWorkListAction.do?refreshActivities=true&activityState=open").statusCode());
		HttpResponse<String> tab = get("/ShowWorkListAction.do");
		assertTrue(tab.body().contains("data-api=\"/api/activities/advanced/my/open/open\""), tab.body());
		// The link template holds {activityId} and {processId} placeholders filled for each task,
		// with the ampersand HTML-escaped.
		assertTrue(tab.body().contains("/ProcesActivity.do?activityId={activityId}&amp;processKey={processId}"), tab.body());
		String tasks = get("/api/activities/advanced/my/open/open").body();
		assertTrue(tasks.contains("\"processId\":\"" + processId + "\""), tasks);
		assertTrue(tasks.contains("\"activityName\":\"Register order\""), tasks);
	}

	static String definitionOf(String processId) throws Exception {
		// Joins the process to its definition row to return the definition id. With no matching
		// process, rows.next() is false and getString throws an SQLException.
		try (Connection db = db(); PreparedStatement statement = db.prepareStatement("SELECT d.processdefinitionid FROM processes p"
				+ " JOIN processdefinitions d ON d.objectid = p.processdefinition WHERE p.id = ?")) {
			statement.setString(1, processId);
			try (ResultSet rows = statement.executeQuery()) {
				rows.next();
				return rows.getString(1);
			}
		}
	}
}
