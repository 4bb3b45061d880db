package com.valdador.pwfl.web.dto.userdeactivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationActivity;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * P6-33 user-deactivation request: a request as posted (JSON) becomes the deactivation of a user in the running
 * program (the class has no caller in the repository, so it is called in the program's context): the users and
 * groups named for each activity, the users taking over the rest; names that match nobody are left out.
 */
class DeactivationDtoTest extends WebAppTestBase {

	private static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000_000L, 36);

	@Test
	void requestBecomesTheDeactivationOfTheUser() throws Exception {
		String leaving = "dl" + RUN;
		String heir = "dh" + RUN;
		String group = "dg" + RUN;
		try (Connection db = db()) {
			insert(db, "insert into usertable(userid, firstname, lastname, active) values (?, 'Lea', 'Leaving', true)", leaving);
			insert(db, "insert into usertable(userid, firstname, lastname, active) values (?, 'Hal', 'Heir', true)", heir);
			insert(db, "insert into grouptable(name, description) values (?, 'Deactivation')", group);
		}
		String request = "{\"userName\":\"" + leaving + "\",\"delegationUser\":\"" + heir + "\",\"viewUser\":\"" + heir
				+ "\",\"reportUser\":\"" + heir + "\",\"notificationUser\":\"" + heir + "\",\"otherAcitivitiesUser\":\"" + heir
				+ "\",\"skipSubstitutions\":false,\"skipNotifications\":true,\"runInBackground\":false,"
				+ "\"extraTransfers\":[{\"id\":\"documents\",\"value\":\"" + heir + "\"}],"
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
		assertTrue(deactivation.getSkipNotifications());
		assertEquals("invoice", deactivation.getProcesses().get(0).getProcessDefId());
		var activities = deactivation.getProcesses().get(0).getParticipants().get(0).getActivities();
		DeactivationActivity check = activities.get(0);
		assertTrue(check.isAssigned());
		assertEquals(heir, check.getUsers().stream().map(User::getUserName).collect(Collectors.joining(",")));
		assertEquals(group, activities.get(1).getGroups().get(0).getName());
		assertEquals(1, activities.get(1).getGroups().size());
	}

	private static void insert(Connection db, String sql, String value) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setString(1, value);
			ps.executeUpdate();
		}
	}
}
