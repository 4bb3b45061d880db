// Stand-in for the outside workflow engine (Enhydra Shark), written from its callers.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * Users and groups of the engine (tables usertable, grouptable, groupuser).
 */
public interface UserGroupAdministration {

	String[] getAllGroupnames() throws BaseException;

	boolean doesGroupExist(String groupName) throws BaseException;

	boolean doesGroupExist(UserTransaction t, String groupName) throws BaseException;

	String getGroupDescription(String groupName) throws BaseException;

	void createGroup(String groupName, String description) throws BaseException;

	void createGroup(UserTransaction t, String groupName, String description) throws BaseException;

	void updateGroup(UserTransaction t, String groupName, String description) throws BaseException;

	void removeGroup(UserTransaction t, String groupName) throws BaseException;

	boolean doesUserExist(String username) throws BaseException;

	/** Creates the user in the group; a non-empty password is kept as its digest. */
	void createUser(UserTransaction t, String groupName, String username, String password, String firstName, String lastName,
			String email) throws BaseException;

	String getUserFirstName(String username) throws BaseException;

	String getUserLastName(String username) throws BaseException;

	/** First and last name, separated by a space. */
	String getUserRealName(String username) throws BaseException;

	String getUserRealName(UserTransaction t, String username) throws BaseException;

	String getUserEMailAddress(String username) throws BaseException;

	boolean doesUserBelongToGroup(String groupName, String username) throws BaseException;

	boolean doesUserBelongToGroup(UserTransaction t, String groupName, String username) throws BaseException;

	void addUserToGroup(String groupName, String username) throws BaseException;

	void addUserToGroup(UserTransaction t, String groupName, String username) throws BaseException;

	void removeUserFromGroup(UserTransaction t, String groupName, String username) throws BaseException;
}
