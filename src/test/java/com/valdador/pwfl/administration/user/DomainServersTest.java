/*
 * Drives the domain server pages with form posts and checks both the returned HTML and the
 * pm_domains rows. The first test adds a domain, reads its id from the database and checks that
 * the stored password decrypts with DesEncrypter. It then opens the edit page, changes server and
 * port with a blank password, confirms the old password survived, and deletes the row. The second
 * test expects error pages for a non-numeric port and for an empty server, and expects no row.
 * fields builds the form both tests share.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.struts.action.util.DesEncrypter;
import com.valdador.pwfl.test.WebAppTestBase;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * LDAP domain servers: the administrator adds a domain server, opens it and changes it; the bind password is
 * kept encrypted and a blank one keeps the stored password.
 */
class DomainServersTest extends WebAppTestBase {

	/**
	 * The domain name carries the UserRows.RUN suffix.
	 */
	private final String domain = "dom" + UserRows.RUN;

	@Test
	void domainIsAddedEditedAndChanged() throws Exception {
		login("admin", "enhydra");
		String added = post("/AddDomain.do", fields(domain, "389", "bindSecret")).body();
		assertTrue(added.contains("class=\"success\""), added);
		assertTrue(added.contains(">" + domain + "</a>"), added);
		String id;
		try (Connection db = db()) {
			// The id comes back as text; it is used as is in the edit URL and as a Long in the SQL
			// parameters.
			id = UserRows.text(db, "select id from pm_domains where domainname = ?", domain);
			assertEquals("bindSecret", new DesEncrypter().decrypt(
					UserRows.text(db, "select domainuserpassword from pm_domains where id = ?", Long.valueOf(id))));
		}

		String edit = get("/EditDomain.do?domainId=" + id).body();
		assertTrue(edit.contains("name=\"domainServer\" value=\"ldap.example.com\""), edit);
		assertTrue(edit.contains("name=\"domainServerPort\" value=\"389\""), edit);

		// A blank password in the change form; the check below expects the stored password to stay
		// unchanged.
		Map<String, String> change = fields(domain, "636", "");
		change.put("domainId", id);
		change.put("domainServer", "ldaps.example.com");
		String changed = post("/ChangeDomain.do", change).body();
		assertTrue(changed.contains("class=\"success\""), changed);
		try (Connection db = db()) {
			// Address and port are joined in SQL so one assertion covers both, for example
			// "ldaps.example.com 636".
			assertEquals("ldaps.example.com 636", UserRows.text(db,
					"select domainserveradres || ' ' || domainserverport from pm_domains where id = ?", Long.valueOf(id)));
			assertEquals("bindSecret", new DesEncrypter().decrypt(
					UserRows.text(db, "select domainuserpassword from pm_domains where id = ?", Long.valueOf(id))));
			// The row is deleted only if every assertion before it passed.
			UserRows.execute(db, "delete from pm_domains where id = ?", Long.valueOf(id));
		}
	}

	@Test
	void domainWithoutServerOrWithBadPortIsNotAdded() throws Exception {
		login("admin", "enhydra");
		// "38a9" is not a number. The added "x" keeps this domain name apart from the one the
		// other test adds.
		String page = post("/AddDomain.do", fields(domain + "x", "38a9", "s")).body();
		assertTrue(page.contains("class=\"error\""), page);
		Map<String, String> noServer = fields(domain + "x", "389", "s");
		noServer.put("domainServer", "");
		assertTrue(post("/AddDomain.do", noServer).body().contains("class=\"error\""));
		try (Connection db = db()) {
			// count(*) comes back as the text "0", so no row with that name was stored.
			assertEquals("0", UserRows.text(db, "select count(*) from pm_domains where domainname = ?", domain + "x"));
		}
	}

	/**
	 * Returns a mutable HashMap so callers can override entries, such as domainServer, or add
	 * domainId.
	 */
	private static Map<String, String> fields(String name, String port, String password) {
		Map<String, String> form = new HashMap<>();
		form.put("domainName", name);
		form.put("domainServer", "ldap.example.com");
		form.put("domainServerPort", port);
		form.put("domainUser", "cn=admin,dc=example,dc=com");
		form.put("domainUserPassword", password);
		form.put("domainBaseSearch", "dc=example,dc=com");
		form.put("usernameTemplate", "<user>");
		form.put("usernameMapping", "uid");
		return form;
	}
}
