/*
 * Declares the write and lookup operations on users and groups, mostly addressed by user or group
 * name, with id-based reads alongside. The checked exceptions mark the operations that report a
 * missing or duplicate user or group to the caller; operations declaring none leave such cases to
 * the implementation.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.List;

/**
 * Users and groups: creation (in the workflow engine and the program), update, deactivation, activation, deletion,
 * group membership and passwords. The joins name lazy associations ("groups", "positions", "users") to fetch.
 */
public interface UserService {

	/**
	 * One overload assigns a single group by name, the other takes lists of group and position
	 * ids.
	 */
	void createUser(User user, String groupName) throws GroupNotFoundException, UserAlreadyExistException;

	void createUser(User user, List<Long> groupIds, List<Long> positionIds)
			throws UserAlreadyExistException, GroupNotFoundException;

	void deactivateUser(String userName);

	void deactivateUser(String userName, String targetUserName);

	void deactivateUser(Deactivation deactivation);

	void transferNotifications(String sourceUser, String targetUser);

	void deleteUser(String userName);

	/**
	 * The joins name lazy associations to load with the user, such as groups or positions.
	 */
	User getUser(String userName, String... joins);

	User getUser(String userName, boolean onlyActive, String... joins);

	User getUser(Long id, String... joins);

	User getUser(Long id, boolean onlyActive, String... joins);

	void updateUser(User user);

	void removeUserFromGroups(String userName, List<String> groups);

	void removeUserFromGroup(String userName, String groupName) throws UserNotFoundException;

	void addUserToGroup(String userName, String groupName) throws UserNotFoundException, GroupNotFoundException;

	void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException;

	void activateUser(String userName);

	/**
	 * Declares UserNotFoundException, so callers must handle an unknown name rather than get a
	 * boolean for it.
	 */
	boolean isActive(String userName) throws UserNotFoundException;

	UserGroup getGroup(Long id, String... joins);

	UserGroup getGroup(String name, String... joins);

	void createGroup(UserGroup group) throws GroupAlreadyExistException;

	void deleteGroup(String groupName) throws GroupNotFoundException;

	void updateGroup(UserGroup userGroup) throws GroupNotFoundException;

	/**
	 * Takes the raw password; hashPassword is exposed separately and returns the stored form as a
	 * String.
	 */
	void changeUserPassword(String userName, String rawPassword) throws UserNotFoundException;

	String hashPassword(String rawPassword);
}
