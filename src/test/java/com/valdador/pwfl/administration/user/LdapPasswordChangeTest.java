/*
 * Runs an in-memory directory with one person entry whose password is known. A matching pm_domains
 * row has an empty bind user and a username template that forms the entry's DN. The test first
 * posts a password change with a wrong current password and expects 406, with the old password
 * still binding. It then posts with the right one and expects 200, the new password binding and
 * the old one refused. bind opens a direct connection to the directory to check which password
 * works.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.struts.action.util.DesEncrypter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.valdador.pwfl.test.WebAppTestBase;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * LDAP password change: a domain user changes his password in the directory server (UnboundID's in-memory one
 * on this machine) by binding with the current one; a wrong current password changes nothing.
 */
class LdapPasswordChangeTest extends WebAppTestBase {

	/**
	 * The DN that the username template "uid=<user>,dc=example,dc=com" yields for user "ola".
	 */
	private static final String DN = "uid=ola,dc=example,dc=com";
	private InMemoryDirectoryServer directory;
	private final String domain = "pw" + UserRows.RUN;

	@BeforeEach
	void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the system pick a free port; the domain row and bind read it back.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// A null schema turns off schema checks on the added entries.
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		directory.add("dn: " + DN, "objectClass: top", "objectClass: person", "uid: ola", "cn: Ola", "sn: Nordmann",
				"userPassword: oldSecret");
		directory.startListening();
		try (Connection db = db()) {
			// Both the bind user and the encrypted password are empty, and the template builds the
			// DN from the user name.
			UserRows.execute(db, "insert into pm_domains(domainname, domainserveradres, domainserverport, domainbasesearch,"
					+ " domainuser, domainuserpassword, usernametemplate, usernamemapping, ldapoverssl)"
					+ " values (?, '127.0.0.1', ?, 'dc=example,dc=com', '', ?, 'uid=<user>,dc=example,dc=com', 'uid', false)",
					domain, directory.getListenPort(), new DesEncrypter().encrypt(""));
		}
	}

	@AfterEach
	void stopDirectory() throws Exception {
		// Runs after each test, so the next test starts with a new directory and domain row.
		directory.shutDown(true);
		try (Connection db = db()) {
			UserRows.execute(db, "delete from pm_domains where domainname = ?", domain);
		}
	}

	@Test
	void passwordIsChangedInTheDirectory() throws Exception {
		login("admin", "enhydra");
		assertEquals(406, post("/api/password/ldap/change",
				Map.of("domain", domain, "username", "ola", "currentPassword", "guess", "password", "newSecret")).statusCode());
		// The old password still binds, so the refused attempt left the directory unchanged.
		bind("oldSecret");

		assertEquals(200, post("/api/password/ldap/change",
				Map.of("domain", domain, "username", "ola", "currentPassword", "oldSecret", "password", "newSecret")).statusCode());
		bind("newSecret");
		// After the change, the in-memory server rejects the old password and bind throws
		// LDAPException.
		assertThrows(LDAPException.class, () -> bind("oldSecret"));
	}

	/**
	 * Throws LDAPException when the directory rejects the password; try-with-resources closes the
	 * connection either way.
	 */
	private void bind(String password) throws LDAPException {
		try (LDAPConnection connection = new LDAPConnection("127.0.0.1", directory.getListenPort())) {
			connection.bind(DN, password);
		}
	}
}
