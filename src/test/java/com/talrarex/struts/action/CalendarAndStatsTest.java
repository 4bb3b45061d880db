/*
 * Tests the calendar and process-statistics actions against the running app and its database.
 * Before each test, an order process is started with its open task given to admin, and admin logs
 * in. Each calendar test posts ShowCalendar.do to choose the event kinds (openTask, deadline)
 * before GetEventsForMonth.do lists a month. Activation times, deadlines, groups and calendar
 * shares are set up by direct SQL.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;
import com.valdador.pwfl.workflow.activity.transfer.OpenTasks;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The calendar (a month's events of the calendar user) and process statistics, over a running process
 * of the test package xpdl/order.xpdl whose open task is the administrator's.
 */
class CalendarAndStatsTest extends WebAppTestBase {

	/**
	 * Set anew before each test, so every test works on its own process.
	 */
	private String processId;

	@BeforeEach
	void openTask() throws Exception {
		processId = OpenTasks.startOrder(home, "admin");
		login("admin", "enhydra");
	}

	@Test
	void theCalendarShowsTheOpenTasksOfTheMonth() throws Exception {
		HttpResponse<String> calendar = post("/ShowCalendar.do", Map.of("userName", "", "openTask", "on"));
		assertEquals(200, calendar.statusCode(), calendar.body());
		String events = get("/GetEventsForMonth.do?date=" + System.currentTimeMillis()).body();
		// Events are listed as <li>kind|...|name items. The task name may be followed by ": " and
		// a number.
		assertTrue(events.matches("(?s).*<li>openTask\\|[^|]*\\|Register order(: \\d+)?</li>.*"), events);
	}

	@Test
	void aShortMonthEndsOnItsLastDay() throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("update activities set activated = ? where processid = ?")) {
			// Moves the task's activation to 2 March 2025, 10:00 local time, in epoch
			// milliseconds. Asked by month number (date2) and year, March must list it and
			// February, which has 28 days in 2025, must not.
			ps.setLong(1, LocalDateTime.of(2025, 3, 2, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
			ps.setString(2, processId);
			ps.executeUpdate();
		}
		post("/ShowCalendar.do", Map.of("userName", "", "openTask", "on"));
		assertTrue(get("/GetEventsForMonth.do?date2=3&year=2025").body().contains("<li>openTask|"));
		String february = get("/GetEventsForMonth.do?date2=2&year=2025").body();
		assertFalse(february.contains("<li>openTask|"), february);
	}

	@Test
	void aMonthAskedWithoutADateShowsTheTasksPastTheirDeadline() throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("insert into deadlines(process, activity, timelimit)"
				+ " select process, objectid, ? from activities where processid = ?")) {
			// Gives each activity of the process a deadline one minute in the past. The
			// insert...select copies the process and objectid of every such activity.
			ps.setLong(1, System.currentTimeMillis() - 60_000);
			ps.setString(2, processId);
			ps.executeUpdate();
		}
		post("/ShowCalendar.do", Map.of("userName", "", "deadline", "on"));
		LocalDateTime now = LocalDateTime.now();
		// Only a month number and year are sent, with no date parameter.
		String month = get("/GetEventsForMonth.do?date2=" + now.getMonthValue() + "&year=" + now.getYear()).body();
		assertTrue(month.contains("<li>deadlineTask|"), month);
	}

	@Test
	void aCalendarSharedWithAGroupIsOfferedOnlyToItsMembers() throws Exception {
		// The nanoTime suffix makes the group name unique on each run, so the insert below does
		// not clash with earlier runs.
		String group = "calendar" + System.nanoTime();
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("insert into grouptable(name) values (?)");
				PreparedStatement share = c.prepareStatement("insert into pm_calendarshare(ownerid, shareuserid, isgroup) values ('jan', ?, 'true')")) {
			ps.setString(1, group);
			ps.executeUpdate();
			share.setString(1, group);
			share.executeUpdate();
		}
		String calendar = post("/ShowCalendar.do", Map.of("userName", "", "openTask", "on")).body();
		// Admin is not yet in the group, so the page must not offer jan's calendar, which shows up
		// as the text "jan]".
		assertFalse(calendar.contains("jan]"), calendar);
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement("insert into groupuser(groupid, userid)"
				+ " select g.objectid, u.objectid from grouptable g, usertable u where g.name = ? and u.userid = 'admin'")) {
			ps.setString(1, group);
			ps.executeUpdate();
		}
		// Once admin is in the group, the same request offers jan's calendar.
		assertTrue(post("/ShowCalendar.do", Map.of("userName", "", "openTask", "on")).body().contains("jan]"));
	}

	@Test
	void processStatisticsCountTheOpenProcesses() throws Exception {
		assertEquals(200, get("/StatsForm.do").statusCode());
		String stats = post("/Stats.do", Map.of("statType", "procStat", "startDate", "", "endDate", "")).body();
		// The back-reference \1 makes open equal all. For example, all=3|open=3 passes, but
		// all=3|open=2 does not.
		assertTrue(stats.matches("(?s).*<li>[^<|]+\\|all=(\\d+)\\|open=\\1</li>.*"), stats);
	}
}
