// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.standin;

import java.util.List;

import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.utilities.MiscUtilities;

/**
 * Users (usertable), groups (grouptable) and group members (groupuser). The UserTransaction
 * arguments must come from Shark.createUserTransaction().
 */
public class UserGroups implements UserGroupAdministration {

	private static final String MEMBER = "SELECT g.objectid FROM groupuser gu JOIN grouptable g ON g.objectid = gu.groupid"
			+ " JOIN usertable u ON u.objectid = gu.userid WHERE g.name = ? AND u.userid = ?";

	private static Tx tx(UserTransaction t) {
		return (Tx) t;
	}

	@Override
	public String[] getAllGroupnames() throws BaseException {
		return Engine.call(null, tx -> Engine.strings(tx, "SELECT name FROM grouptable ORDER BY name").toArray(new String[0]));
	}

	@Override
	public boolean doesGroupExist(String groupName) throws BaseException {
		return doesGroupExist(null, groupName);
	}

	@Override
	public boolean doesGroupExist(UserTransaction t, String groupName) throws BaseException {
		return Engine.call(tx(t), tx -> Engine.value(tx, "SELECT objectid FROM grouptable WHERE name = ?", groupName) != null);
	}

	@Override
	public String getGroupDescription(String groupName) throws BaseException {
		return (String) Engine.call(null, tx -> Engine.value(tx, "SELECT description FROM grouptable WHERE name = ?", groupName));
	}

	@Override
	public void createGroup(String groupName, String description) throws BaseException {
		createGroup(null, groupName, description);
	}

	@Override
	public void createGroup(UserTransaction t, String groupName, String description) throws BaseException {
		Engine.call(tx(t), tx -> Engine.update(tx, "INSERT INTO grouptable (name, description) VALUES (?, ?)", groupName, description));
	}

	@Override
	public void updateGroup(UserTransaction t, String groupName, String description) throws BaseException {
		Engine.call(tx(t), tx -> {
			if (Engine.update(tx, "UPDATE grouptable SET description = ? WHERE name = ?", description, groupName) == 0) {
				throw new BaseException("There is no group " + groupName);
			}
			return null;
		});
	}

	@Override
	public void removeGroup(UserTransaction t, String groupName) throws BaseException {
		Engine.call(tx(t), tx -> Engine.update(tx, "DELETE FROM grouptable WHERE name = ?", groupName));
	}

	@Override
	public boolean doesUserExist(String username) throws BaseException {
		return Engine.call(null, tx -> Engine.value(tx, "SELECT objectid FROM usertable WHERE userid = ?", username) != null);
	}

	@Override
	public void createUser(UserTransaction t, String groupName, String username, String password, String firstName, String lastName,
			String email) throws BaseException {
		Engine.call(tx(t), tx -> {
			String stored = password == null || password.isEmpty() ? password : MiscUtilities.passwordDigest(password);
			Engine.update(tx, "INSERT INTO usertable (userid, firstname, lastname, password, email) VALUES (?, ?, ?, ?, ?)", username, firstName,
					lastName, stored, email);
			addMember(tx, groupName, username);
			return null;
		});
	}

	private String userColumn(String column, String username) throws BaseException {
		return (String) Engine.call(null, tx -> Engine.value(tx, "SELECT " + column + " FROM usertable WHERE userid = ?", username));
	}

	@Override
	public String getUserFirstName(String username) throws BaseException {
		return userColumn("firstname", username);
	}

	@Override
	public String getUserLastName(String username) throws BaseException {
		return userColumn("lastname", username);
	}

	@Override
	public String getUserEMailAddress(String username) throws BaseException {
		return userColumn("email", username);
	}

	@Override
	public String getUserRealName(String username) throws BaseException {
		return getUserRealName(null, username);
	}

	/** Null for an unknown user. */
	@Override
	public String getUserRealName(UserTransaction t, String username) throws BaseException {
		return Engine.call(tx(t), tx -> {
			List<Object[]> rows = Engine.rows(tx, "SELECT firstname, lastname FROM usertable WHERE userid = ?", username);
			if (rows.isEmpty()) {
				return null;
			}
			return ((rows.get(0)[0] == null ? "" : rows.get(0)[0]) + " " + (rows.get(0)[1] == null ? "" : rows.get(0)[1])).trim();
		});
	}

	@Override
	public boolean doesUserBelongToGroup(String groupName, String username) throws BaseException {
		return doesUserBelongToGroup(null, groupName, username);
	}

	@Override
	public boolean doesUserBelongToGroup(UserTransaction t, String groupName, String username) throws BaseException {
		return Engine.call(tx(t), tx -> Engine.value(tx, MEMBER, groupName, username) != null);
	}

	@Override
	public void addUserToGroup(String groupName, String username) throws BaseException {
		addUserToGroup(null, groupName, username);
	}

	@Override
	public void addUserToGroup(UserTransaction t, String groupName, String username) throws BaseException {
		Engine.call(tx(t), tx -> {
			addMember(tx, groupName, username);
			return null;
		});
	}

	private static void addMember(Tx tx, String groupName, String username) throws Exception {
		int added = Engine.update(tx, "INSERT INTO groupuser (groupid, userid) SELECT g.objectid, u.objectid FROM grouptable g, usertable u"
				+ " WHERE g.name = ? AND u.userid = ? ON CONFLICT DO NOTHING", groupName, username);
		if (added == 0 && Engine.value(tx, MEMBER, groupName, username) == null) {
			throw new BaseException("There is no group " + groupName + " or no user " + username);
		}
	}

	@Override
	public void removeUserFromGroup(UserTransaction t, String groupName, String username) throws BaseException {
		Engine.call(tx(t), tx -> Engine.update(tx, "DELETE FROM groupuser WHERE groupid = (SELECT objectid FROM grouptable WHERE name = ?)"
				+ " AND userid = (SELECT objectid FROM usertable WHERE userid = ?)", groupName, username));
	}
}
