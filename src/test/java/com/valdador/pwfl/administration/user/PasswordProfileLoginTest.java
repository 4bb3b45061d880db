package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Password profiles: the built-in profiles assigned to groups apply at login, the strongest of a user's
 * groups winning (the administrator is used, as the unlicensed program lets only him log in).
 */
class PasswordProfileLoginTest extends WebAppTestBase {

	@Test
	void strongestAssignedProfileJudgesThePasswordAtLogin() throws Exception {
		try (Connection db = db()) {
			long admin = Long.parseLong(UserRows.text(db, "select objectid from usertable where userid = 'admin'"));
			long basic = UserRows.group(db, "basic" + UserRows.RUN, "Basic profile");
			long high = UserRows.group(db, "high" + UserRows.RUN, "High profile");
			UserRows.execute(db, "insert into pm_default_profile_assignments(defaultprofile, groupid) values ('BASIC', ?)", basic);
			UserRows.execute(db, "insert into pm_default_profile_assignments(defaultprofile, groupid) values ('HIGH', ?)", high);
			try {
				// "enhydra" has the six letters BASIC asks for
				UserRows.member(db, basic, admin);
				assertTrue(loginBody().contains("\"success\":true"));

				// HIGH also wants capitals, digits and special characters
				UserRows.member(db, high, admin);
				String weak = loginBody();
				assertTrue(weak.contains("\"success\":false") && weak.contains("\"weakPassword\":true"), weak);
			} finally {
				UserRows.execute(db, "delete from groupuser where userid = ? and groupid in (?, ?)", admin, basic, high);
			}
		}
	}

	private String loginBody() throws Exception {
		return post(LOGIN_SERVLET, Map.of("username", "admin", "password", "enhydra")).body();
	}
}
