/*
 * Before each test, starts an UnboundID in-memory directory on a free loopback port with one user
 * entry. An interceptor records every search's base DN and filter. Each test inserts a pm_domains
 * row for that port with a DES-encrypted bind password, logs in, and calls the JSON import API and
 * the import page. With the right password the import reaches the directory and the licence
 * refuses it. With a wrong one the API reports failure, and the page with domain id -1 asks for a
 * domain. Afterwards the directory stops, the row is deleted, and assertNoImportedUser confirms no
 * user row exists.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.struts.action.util.DesEncrypter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * LDAP user import, LDAP user import API and the import page: users are read from a directory
 * server (UnboundID's in-memory one on this machine), then counted against the licence, which the unlicensed program
 * refuses, so no user is created; a bind the directory refuses fails before that. The page's search filter reaches the
 * directory as the filter, below the domain's search base.
 */
class LdapImportTest extends WebAppTestBase {

	/**
	 * A new server per test, created in startDirectory and shut down in stopDirectory.
	 */
	private InMemoryDirectoryServer directory;
	private final String domain = "corp" + UserRows.RUN;
	private long domainId;
	/**
	 * CopyOnWriteArrayList, because the interceptor adds entries from the server's request threads
	 * while the test thread reads the list.
	 */
	private final List<String> searches = new CopyOnWriteArrayList<>();

	@BeforeEach
	void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// addDomain stores this DN as the bind user, so only the password "ldapSecret" binds and
		// any other is refused.
		config.addAdditionalBindCredentials("cn=Directory Manager", "ldapSecret");
		// Port 0 lets the system pick a free port, which is read back through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// A null schema turns off schema checks, so the object class user and sAMAccountName are
		// accepted without definitions.
		config.setSchema(null);
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
				// Records base DN and filter as one string, for example "dc=example,dc=com
				// (sAMAccountName=jan…)". The request itself is left unchanged.
				searches.add(request.getRequest().getBaseDN() + " " + request.getRequest().getFilter());
			}
		});
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		// sAMAccountName carries the suffix, so assertNoImportedUser can find any user imported
		// from this entry.
		directory.add("dn: cn=jan,dc=example,dc=com", "objectClass: top", "objectClass: user", "cn: jan",
				"sAMAccountName: jan" + UserRows.RUN, "givenName: Jan", "sn: Kowalski", "mail: jan@example.com");
		directory.startListening();
	}

	@AfterEach
	void stopDirectory() throws Exception {
		// true also closes any open client connections.
		directory.shutDown(true);
		try (Connection db = db()) {
			// Removes the row addDomain inserted.
			UserRows.execute(db, "delete from pm_domains where domainname = ?", domain);
		}
	}

	@Test
	void importReadsTheDirectoryAndIsRefusedByTheLicence() throws Exception {
		addDomain("ldapSecret");
		login("admin", "enhydra");

		HttpResponse<String> api = postJson("/api/users/ldap/import", "{\"domainId\":" + domainId + "}");
		assertEquals(200, api.statusCode());
		assertTrue(api.body().contains("\"success\":false")
				&& api.body().contains("The system licence does not allow more users than"), api.body());

		// Drops the searches made by the API call, so only the page's searches are compared.
		searches.clear();
		String page = post("/ImportLDAPUser.do", Map.of("domainId", String.valueOf(domainId), "toDefaultGroup", "true",
				"searchFilter", "(sAMAccountName=jan" + UserRows.RUN + ")")).body();
		assertTrue(page.contains("The system licence does not allow more users than"), page);
		// Exactly one search is expected: the page's filter, under the search base stored in the
		// domain row.
		assertEquals(List.of("dc=example,dc=com (sAMAccountName=jan" + UserRows.RUN + ")"), searches);
		assertNoImportedUser();
	}

	@Test
	void refusedBindAndUnknownDomainImportNothing() throws Exception {
		addDomain("wrongSecret");
		login("admin", "enhydra");

		HttpResponse<String> api = postJson("/api/users/ldap/import", "{\"domainId\":" + domainId + "}");
		assertTrue(api.body().contains("\"success\":false")
				&& api.body().contains("The LDAP users could not be imported"), api.body());

		// -1 is sent as the domain id.
		String page = post("/ImportLDAPUser.do", Map.of("domainId", "-1")).body();
		assertTrue(page.contains("You must select a domain"), page);
		assertNoImportedUser();
	}

	/**
	 * "returning id" yields the new id as text. The port comes from the running listener, so this
	 * must run after startDirectory, and the mappings name the attributes of the test entry.
	 */
	private void addDomain(String password) throws Exception {
		try (Connection db = db()) {
			domainId = Long.parseLong(UserRows.text(db, "insert into pm_domains(domainname, domainserveradres, domainserverport,"
					+ " domainbasesearch, domainuser, domainuserpassword, usernametemplate, usernamemapping, firstnamemapping,"
					+ " lastnamemapping, emailmapping, membermapping, ldapoverssl) values (?, '127.0.0.1', ?, 'dc=example,dc=com',"
					+ " 'cn=Directory Manager', ?, '<user>', 'sAMAccountName', 'givenName', 'sn', 'mail', 'member', false)"
					+ " returning id", domain, directory.getListenPort(), new DesEncrypter().encrypt(password)));
		}
	}

	private void assertNoImportedUser() throws Exception {
		try (Connection db = db()) {
			// The leading % also matches an imported id with any prefix before the name.
			assertEquals("0", UserRows.text(db, "select count(*) from usertable where userid like ?", "%jan" + UserRows.RUN));
		}
	}
}
