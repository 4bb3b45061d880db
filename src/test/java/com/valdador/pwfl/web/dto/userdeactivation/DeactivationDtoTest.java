/*
 * The first test writes a deactivation request as JSON text, maps it with Jackson to
 * DeactivationDto, converts it, and checks the result against users and a group it has just
 * inserted into usertable and grouptable. The second test inserts a user, logs in as admin, posts
 * the same kind of request to the deactivate and change endpoints, and then reads usertable,
 * pm_audits and the audit details servlet. The text and insert helpers run parameterised
 * statements on a connection from db(). Names end in RUN so repeated runs do not collide.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationActivity;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * User-deactivation request: a request as posted (JSON) becomes the deactivation of a user in the running
 * program (the class has no caller in the repository, so it is called in the program's context): the users and
 * groups named for each activity, the users taking over the rest; names that match nobody are left out. The API
 * (userdeactivation/deactivate and /change) deactivates a user; a change activates the user again first, which the
 * unlicensed program refuses. Both calls are audited, the deactivation with its users as the audit browser shows.
 */
class DeactivationDtoTest extends WebAppTestBase {

	/**
	 * Milliseconds modulo one billion written in base 36 give at most six characters, because 36^6
	 * is more than 10^9. A name such as "dl" + RUN therefore has at most eight characters.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36);

	@Test
	void requestBecomesTheDeactivationOfTheUser() throws Exception {
		String leaving = "dl" + RUN;
		String heir = "dh" + RUN;
		String group = "dg" + RUN;
		try (Connection db = db()) {
			// The users and the group must exist before the conversion. Only names found in these
			// tables are kept, as the nobody and nogroup entries show.
			insert(db, "insert into usertable(userid, firstname, lastname, active) values (?, 'Lea', 'Leaving', true)", leaving);
			insert(db, "insert into usertable(userid, firstname, lastname, active) values (?, 'Hal', 'Heir', true)", heir);
			insert(db, "insert into grouptable(name, description) values (?, 'Deactivation')", group);
		}
		// Each list mixes one existing name with one unknown one: the reports transfer and the
		// Check assignments name nobody+RUN, and the Approve groups name nogroup+RUN.
		String request = "{\"userName\":\"" + leaving + "\",\"delegationUser\":\"" + heir + "\",\"viewUser\":\"" + heir
				+ "\",\"reportUser\":\"" + heir + "\",\"notificationUser\":\"" + heir + "\",\"otherAcitivitiesUser\":\"" + heir
				+ "\",\"skipSubstitutions\":false,\"skipNotifications\":true,\"runInBackground\":false,"
				+ "\"extraTransfers\":[{\"id\":\"documents\",\"value\":\"" + heir + "\"},{\"id\":\"reports\",\"value\":\"nobody" + RUN + "\"}],"
				+ "\"processes\":[{\"name\":\"Invoice\",\"processDefId\":\"invoice\",\"packageId\":\"pkg\",\"children\":["
				+ "{\"id\":\"clerk\",\"name\":\"Clerk\",\"children\":["
				+ "{\"name\":\"Check\",\"activityDefId\":\"check\",\"assigned\":true,\"group\":false,\"assignments\":[\"" + heir
				+ "\",\"nobody" + RUN + "\"]},"
				+ "{\"name\":\"Approve\",\"activityDefId\":\"approve\",\"assigned\":false,\"group\":true,\"assignments\":[\"" + group
				+ "\",\"nogroup" + RUN + "\"]}]}]}]}";
		DeactivationDto dto = new ObjectMapper().readValue(request, DeactivationDto.class);

		Deactivation deactivation = DeactivationDto.convertToDeactivation(dto);

		assertEquals(leaving, deactivation.getUser().getUserName());
		assertEquals(heir, deactivation.getSubstitutionUser().getUserName());
		assertEquals(heir, deactivation.getOtherAcitivitiesUser().getUserName());
		assertEquals(heir, deactivation.getExtraTransfers().get("documents").getUserName());
		// The reports transfer named an unknown user, so it has no entry at all.
		assertFalse(deactivation.getExtraTransfers().containsKey("reports"));
		assertTrue(deactivation.getSkipNotifications());
		assertEquals("invoice", deactivation.getProcesses().get(0).getProcessDefId());
		var activities = deactivation.getProcesses().get(0).getParticipants().get(0).getActivities();
		DeactivationActivity check = activities.get(0);
		assertTrue(check.isAssigned());
		// Joining the user names with commas gives only heir, so the unknown assignment was
		// dropped.
		assertEquals(heir, check.getUsers().stream().map(User::getUserName).collect(Collectors.joining(",")));
		assertEquals(group, activities.get(1).getGroups().get(0).getName());
		// Only the existing group is kept, which leaves one group.
		assertEquals(1, activities.get(1).getGroups().size());
	}

	@Test
	void apiDeactivatesAUserAndTheLicenceRefusesTheChange() throws Exception {
		String leaving = "da" + RUN;
		long before;
		long audit;
		try (Connection db = db()) {
			insert(db, "insert into usertable(userid, firstname, lastname, active) values (?, 'Dora', 'Away', true)", leaving);
			// The highest audit id before the calls, 0 when pm_audits is empty. Later queries look
			// only at audits with larger ids.
			before = Long.parseLong(text(db, "select coalesce(max(id), 0) from pm_audits"));
		}
		login("admin", "enhydra");
		String request = "{\"userName\":\"" + leaving + "\",\"delegationUser\":\"admin\",\"viewUser\":\"admin\","
				+ "\"reportUser\":\"admin\",\"notificationUser\":\"admin\",\"otherAcitivitiesUser\":\"admin\","
				+ "\"skipSubstitutions\":false,\"skipNotifications\":false,\"runInBackground\":false,"
				+ "\"extraTransfers\":[],\"processes\":[]}";

		assertEquals(200, postJson("/api/userdeactivation/deactivate", request).statusCode());
		HttpResponse<String> change = postJson("/api/userdeactivation/change", request);
		// The change first activates the user again, which the licence refuses with 500 and the
		// licence message.
		assertEquals(500, change.statusCode());
		assertTrue(change.body().contains("The system licence does not allow more users than"), change.body());
		try (Connection db = db()) {
			// The active column is read as text, where false comes back as "f".
			assertEquals("f", text(db, "select active from usertable where userid = ?", leaving));
			// string_agg joins "type success" for each matching admin audit in id order.
			// Deactivate succeeded and the edit failed, in that order.
			assertEquals("AUDIT_DEACTIVATE_USER true,AUDIT_EDIT_DEACTIVATED_USER false", text(db, "select string_agg(audittype"
					+ " || ' ' || auditsuccess, ',' order by id) from pm_audits where id > ? and userid = 'admin'"
					+ " and audittype like '%DEACTIVAT%'", before));
			// The lowest new deactivation audit id is the one written by this run's call.
			audit = Long.parseLong(text(db,
					"select min(id) from pm_audits where id > ? and audittype = 'AUDIT_DEACTIVATE_USER'", before));
		}
		// the audit browser names the user and the heir
		Map<String, String> params = new HashMap<>();
		// detailsInfo is a list of name and value objects, collected into a map keyed by
		// paramName. path gives a missing node instead of null, and asText turns that into an
		// empty string.
		new ObjectMapper().readTree(get("/com.valdador.pwfl.audit.servlet.GetAuditDetails.customServlet?auditId=" + audit)
				.body()).get("auditDetails").get("detailsInfo")
				.forEach(p -> params.put(p.path("paramName").asText(), p.path("paramValue").asText()));
		assertEquals(leaving, params.get("Deactivated username"), params.toString());
		assertEquals("admin", params.get("Delegation user"), params.toString());
	}

	/**
	 * Binds each value by position, with JDBC indexes starting at 1, and returns the first column
	 * of the first row as text. The query must return at least one row.
	 */
	private static String text(Connection db, String sql, Object... values) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getString(1);
			}
		}
	}

	/**
	 * Runs an insert or update that has a single String parameter.
	 */
	private static void insert(Connection db, String sql, String value) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setString(1, value);
			ps.executeUpdate();
		}
	}
}
