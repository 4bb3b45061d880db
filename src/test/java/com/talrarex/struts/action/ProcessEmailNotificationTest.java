/*
 * Drives the notification Struts actions over HTTP and checks each step in the pm_notification
 * tables through strings and one. The process id is a fresh nanoTime name, so every row found for
 * it was made by the test. form builds the fields shared by add and change, with the delay going
 * in the value field. The second test shows that a non-numeric delay leaves no activity row.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Process e-mail notifications: a notification of a process definition is added with its activity and
 * recipient, gets another recipient and activity (each once), is changed, and is deleted with them; a notification
 * with a delay that is not a number is refused.
 */
class ProcessEmailNotificationTest extends WebAppTestBase {

	@Test
	void notificationIsDefinedExtendedAndDeleted() throws Exception {
		login("admin", "enhydra");
		String process = "aud_process_" + System.nanoTime();
		// The add must answer 200 before its rows are looked up.
		assertEquals(200, post("/AddNotification.do", form(process, "aud-notification", "")).statusCode());
		// The join compares notificationdefid with d.id cast to text. one fails unless exactly one
		// definition is found for the process.
		String id = one("select d.id from pm_notificationdef d join pm_notificationprocact a on a.notificationdefid = "
				+ "cast(d.id as varchar) where a.processdefid = ?", process);
		assertEquals(List.of("user:admin"), strings("select recipienttype || ':' || recipientval from pm_notificationrecipient"
				+ " where notificationdefid = ? order by id", id));

		// Each add is posted twice, yet the lists below must hold the group and approve once each,
		// ordered by id after the original entries.
		for (int i = 0; i < 2; i++) {
			post("/AddNotificationRecipient.do", Map.of("id", id, "recipientType", "group", "recipient", "aud-group"));
			post("/AddNotificationActivity.do", Map.of("id", id, "procDefId", process, "activity", "approve"));
		}
		assertEquals(List.of("user:admin", "group:aud-group"), strings("select recipienttype || ':' || recipientval"
				+ " from pm_notificationrecipient where notificationdefid = ? order by id", id));
		assertEquals(List.of("register", "approve"), strings("select activitydefid from pm_notificationprocact"
				+ " where notificationdefid = ? order by id", id));

		// The change reuses the add form with a new name, delay 5 and the id, so the stored name
		// and conditionval must read aud-renamed:5.
		Map<String, String> change = form(process, "aud-renamed", "5");
		change.put("id", id);
		post("/ChangeNotification.do", change);
		assertEquals(List.of("aud-renamed:5"), strings("select name || ':' || conditionval from pm_notificationdef"
				+ " where cast(id as varchar) = ?", id));

		// The delete must also remove the recipients and activities of the definition.
		post("/DeleteNotification.do", Map.of("notificationDefId", id));
		assertEquals(List.of(), strings("select name from pm_notificationdef where cast(id as varchar) = ?", id));
		assertEquals(List.of(), strings("select recipientval from pm_notificationrecipient where notificationdefid = ?", id));
		assertEquals(List.of(), strings("select activitydefid from pm_notificationprocact where notificationdefid = ?", id));
	}

	@Test
	void delayThatIsNotANumberIsRefused() throws Exception {
		login("admin", "enhydra");
		String process = "aud_process_" + System.nanoTime();
		post("/AddNotification.do", form(process, "aud-wrong-delay", "soon"));
		// No activity row for the process means the add with delay "soon" stored nothing for it.
		assertEquals(List.of(), strings("select id from pm_notificationprocact where processdefid = ?", process));
	}

	/**
	 * Copied into a HashMap because Map.of is immutable; put is needed here and in the change
	 * test, which adds id.
	 */
	private static Map<String, String> form(String process, String name, String delay) {
		Map<String, String> form = new HashMap<>(Map.of("procDefId", process, "name", name, "subject", "Order received",
				"path", "templates/order.html", "condition", "create", "value", delay, "activity", "register",
				"recipientType", "user", "recipient", "admin"));
		form.put("dontSendOnWeekends", "true");
		return form;
	}

	/**
	 * Fails, printing the SQL, the value and the rows, unless exactly one row is found, and
	 * returns that row.
	 */
	private static String one(String sql, String value) throws Exception {
		List<String> found = strings(sql, value);
		assertEquals(1, found.size(), sql + " " + value + " " + found);
		return found.get(0);
	}

	/**
	 * Same single-parameter query helper: the first column of every row, in result order.
	 */
	private static List<String> strings(String sql, String value) throws Exception {
		List<String> values = new ArrayList<>();
		try (Connection db = db(); PreparedStatement query = db.prepareStatement(sql)) {
			query.setString(1, value);
			try (ResultSet rows = query.executeQuery()) {
				while (rows.next()) {
					values.add(rows.getString(1));
				}
			}
		}
		return values;
	}
}
